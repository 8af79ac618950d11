package com.pelviza.dms.alarms;

import com.pelviza.config.core.KvpNode;
import com.pelviza.config.core.RciCommandError;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Checks the management server's alarm groups of a set request.
 */
public class AlarmHelper {

    private static final String[] alarmGroups = {
        "mgmt_server_alarms",
        "mgmt_server_alarm_actions"
    };

    /**
     * For each alarm group in the request the result gets a group of that name. An entry whose
     * state is present and is neither on nor off puts an error on that result group.
     */
    public static void validateAlarms(KvpNode request, KvpNode result) {
        for (int i = 0; i < alarmGroups.length; i++) {
            KvpNode group = request.getChild(alarmGroups[i]);
            if (group == null) continue;
            KvpNode resultGroup = result.getChild(alarmGroups[i]);
            if (resultGroup == null) {
                resultGroup = new KvpNode(alarmGroups[i]);
                result.addChild(resultGroup);
            }
            Iterator iter = group.getChildren(new ArrayList()).iterator();
            while (iter.hasNext()) {
                KvpNode entry = (KvpNode)iter.next();
                KvpNode state = entry.getChild("state");
                if (state != null && !"on".equals(state.getStringValue()) && !"off".equals(state.getStringValue())) {
                    resultGroup.addError(new RciCommandError("", 1, RciCommandError.ERROR, "Invalid state '"
                        + state.getStringValue() + "' in " + alarmGroups[i] + "/" + entry.getName() + ": must be on or off"));
                }
            }
        }
    }
}
