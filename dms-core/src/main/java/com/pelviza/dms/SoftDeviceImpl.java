/*
 * Implements a serializable soft device that answers RCI commands from cached setting and state
 * trees, falling back to the connected physical device adapter and persisting what it learns. The
 * static create, delete and activate methods provision, remove and look up instances through
 * SoftDevicePersistencyManager under the core key, while the setting, state and backup trees are
 * stored under their own keys. doCommand dispatches each command by its concrete class; the query
 * and set handlers refresh the adapter, lazily load the cache, update it on success and persist
 * both the tree and this object, notifying the shared change listeners. Alarm groups are treated
 * as soft attributes: they are tagged with a hidden soft_attr attribute, a filter on that
 * attribute is set on commands sent to the device, and their content is kept in the settings
 * cache.
 */
package com.pelviza.dms;

import com.pelviza.config.core.KvpNode;
import com.pelviza.config.core.KvpNodeAttributeFilter;
import com.pelviza.config.core.RCIDeviceBackupCommand;
import com.pelviza.config.core.RCIDeviceDoCommand;
import com.pelviza.config.core.RCIDeviceQuerySettingCommand;
import com.pelviza.config.core.RCIDeviceQueryStateCommand;
import com.pelviza.config.core.RCIDeviceRebootCommand;
import com.pelviza.config.core.RCIDeviceRestoreCommand;
import com.pelviza.config.core.RCIDeviceSetFactoryDefaultCommand;
import com.pelviza.config.core.RCIDeviceSetSettingCommand;
import com.pelviza.config.core.RCIDeviceSetStateCommand;
import com.pelviza.config.core.RciCommand;
import com.pelviza.config.core.RciCommandError;
import com.pelviza.config.util.SystemLog;
import com.pelviza.dms.alarms.AlarmHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import net.embr.util.PropertiesManager;

/*
 * NOTE: Important: Update revision and version matching logic each time
 * a significant change is made to a member variable or this class.
 */
public class SoftDeviceImpl implements SoftDevice {
    
    private static final boolean ZigbeeCacheEnabled = true;
    
    // -- Start Version Matching Fields            --------------------------//
    static final long serialVersionUID = 2073397080734820116L;
    private static final int UNKNOWN_REV = 0x0000;
    private static final int REV_0001 = 0x0001;
    /**
     * Revision tag written by writeObject right after the default fields; readObject restores
     * fields only when the tag it reads equals REV_0001, so a new layout needs both a new constant
     * here and a matching case there.
     */
    private static final int CURRENT_REV = REV_0001;
    // -- End Version Matching Fields              --------------------------/
    
    // -- Start Soft Device Change Listener Fields --------------------------//
    private static ArrayList changeListeners = new ArrayList();
    // -- End Soft Device Change Listener Fields   --------------------------/
    
    // -- Start Soft Attribute Fields              --------------------------//
    private static KvpNodeAttributeFilter softAttrFilter = new KvpNodeAttributeFilter("soft_attr", "1", false, true);
    /**
     * Every instance field is transient, so defaultWriteObject writes none of them; writeObject
     * and readObject carry the three identity strings and the two completeness flags by hand, and
     * the trees and adapter always come back null.
     */
    transient String deviceType;
    transient String deviceVersion;
    transient String deviceId;
    transient KvpNode cachedSettingTree;
    /**
     * True only after a full, unfiltered settings query to the device succeeded; it lets a query
     * naming no groups be answered from the cache. invalidateCachedDeviceData resets it to false.
     */
    transient boolean cachedSettingTreeIsComplete = false;
    transient KvpNode cachedStateTree;
    /**
     * Same role as the settings flag, for the state tree: set after a successful full state query
     * and reset by invalidateCachedDeviceData.
     */
    transient boolean cachedStateTreeIsComplete = false;
    /**
     * Replaced on every refreshPhysicalDeviceAdapter call; null means the device is not connected,
     * and each handler treats that as offline.
     */
    transient PhysicalDeviceAdapter deviceAdapter;
    /**
     * Setting groups handled as soft attributes: markSoftAttributes tags them in requests,
     * getSoftAttributes extracts them from a tree, and the query path answers them from the cache
     * rather than from the device.
     */
    private static final String[] softAttrGroups = {
        "mgmt_server_alarms",
        "mgmt_server_alarm_actions" 
    };
    // -- End Soft Attribute Fields                --------------------------/
    
    // -- Start Static Methods                     --------------------------//
    public static SoftDevice create(String deviceId, String deviceType, String deviceVersion) throws DeviceAlreadyProvisionedException {
        // Provisioning fails if a core object already exists for this id. Exceptions from the
        // lookup are swallowed and leave obj null, so they count as not provisioned.
        SoftDevice obj = null;
        
        try {
            obj = (SoftDevice)SoftDevicePersistencyManager.getObject(deviceId, SoftDevicePersistencyManager.SD_CORE_KEY);
        } catch (Exception e) {}
        
        if (obj != null) throw new DeviceAlreadyProvisionedException(deviceId);
        else {
            // The new object starts with null caches and is stored under the core key at once,
            // which is what activate and delete later look up.
            SoftDeviceImpl newObj = new SoftDeviceImpl(deviceType, deviceVersion, deviceId);
            SoftDevicePersistencyManager.putObject(deviceId, SoftDevicePersistencyManager.SD_CORE_KEY, newObj);
            return newObj;
        }
    }
    
    /**
     * Requires the core object to exist; remove is then called with the device id alone, not once
     * per key.
     */
    public static void delete(String deviceId) throws DeviceNotProvisionedException {
        SoftDeviceImpl obj = null;
        
        try {
            obj = (SoftDeviceImpl)SoftDevicePersistencyManager.getObject(deviceId, SoftDevicePersistencyManager.SD_CORE_KEY);
        } catch (Exception e) {}

        if (obj == null) {
            throw new DeviceNotProvisionedException(deviceId);
        }
        
        SoftDevicePersistencyManager.remove(deviceId);
    }
    
    /**
     * Returns the stored core object as is; its trees are loaded lazily by getCachedSettingTree
     * and getCachedStateTree while still null, and its adapter is looked up again on each command.
     */
    public static SoftDevice activate(String deviceId) throws DeviceNotProvisionedException {
        SoftDevice obj = null;
        
        try {
            obj = (SoftDevice)SoftDevicePersistencyManager.getObject(deviceId, SoftDevicePersistencyManager.SD_CORE_KEY);
        } catch (Exception e) {}

        if (obj == null) {
            throw new DeviceNotProvisionedException(deviceId);
        }
        
        return obj;
    }
    
    /**
     * Writes settings, state and the core object, firing a change event for each non-null tree;
     * synchronized like doCommand, so it cannot interleave with a running command on this device.
     */
    public synchronized void deactivate() {
        persistAllData();
    }
    // -- End Static Methods                       --------------------------/
    
    
    // -- Start change listener registration --------------------//

    public static synchronized void registerChangeListener(SoftDeviceChangeListener listener) {
        // Listeners are static and shared by every device; null and already-registered listeners
        // are ignored, so each one is notified once per event. fireDeviceChanged holds the same
        // list lock while iterating.
        synchronized (changeListeners) {
            if (listener != null && !changeListeners.contains(listener)) {
                changeListeners.add(listener);
            }
        }
    }
    // -- End registered change listener --------------------------/

    public SoftDeviceImpl(String deviceType, String deviceVersion, String deviceId) {
        // Caches start null and incomplete; nothing is persisted here, which is left to create.
        this.deviceType = deviceType;
        this.deviceVersion = deviceVersion;
        this.deviceId = deviceId;
        this.cachedSettingTree = null;
        this.cachedStateTree = null;
    }
    
    public String getSystemLocation()
    {
        // Read from the settings cache only; the device is never asked, so a missing
        // system/location gives the empty string.
        return this.getCachedDeviceSetting("system", "location");
    }
    
    public String getGpsLocation()
    {
      // Unlike the other getters this returns null, not an empty string, when the state tree or
      // the matching variable is absent.
      String location = null;
      KvpNode state = getCachedStateTree();
      if (state == null)
          return location;
      // The child is located by the names mobile_stats then varinfo together with the index array
      // {1, 3}; its data value is used only when its desc child equals the base station lat/lon
      // label.
      KvpNode varinfo = state.getChild(new String[]{"mobile_stats", "varinfo"}, new int[]{1, 3});
      if (null!=varinfo)
      {
          KvpNode vartype=varinfo.getChild("desc");
          if ((null!=vartype) && ("Base Station Lat/Lon".equals(vartype.getStringValue())))
          {
              KvpNode data=varinfo.getChild("data");
              if (null!=data)
                  location = data.getStringValue();
          }
      }
      return location;
    }

    public String getDeviceType() {
        return deviceType;
    }
    
    public String getDeviceVersion() {
        return deviceVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }
    
    public String getDeviceFirmwareVersion() {
        // Comes from the state cache, group device_info, entry firmwaresoftrevstr, so it is empty
        // until a state query has filled that group.
        return getCachedDeviceState("device_info", "firmwaresoftrevstr");
    }
    
    public DeviceDictionary getDeviceDictionary() throws Exception {
        // Looked up by device type and version alone; the device id plays no part.
        DeviceDictionaryManager dictMgr = DeviceDictionaryManager.getInstance();
        return dictMgr.getDeviceInfo(deviceType, deviceVersion);
    }
    
    /**
     * Loads from persistence only while the field is null; if nothing is stored the field stays
     * null and every later call tries the load again.
     */
    private KvpNode getCachedSettingTree() {
        if (cachedSettingTree == null)
            loadSettingData();
        return cachedSettingTree;
    }
    
    private KvpNode getCachedStateTree() {
        if (cachedStateTree == null)
            loadStateData();
        return cachedStateTree;
    }

    /**
     * getCachedSettingTree is called only for its loading side effect before the field is read; a
     * missing tree, group or setting each leave val at its empty default. Example: ("system",
     * "location") with no system group returns the empty string.
     */
    public String getCachedDeviceSetting(String groupName, String settingName) {
        String val = "";
        getCachedSettingTree();
        if (null != cachedSettingTree) {
            KvpNode group = cachedSettingTree.getChild(groupName);
            if (null != group) {
                KvpNode setting = group.getChild(settingName);
                if (null != setting) {
                    val = setting.getStringValue();
                }
            }
        }
        return val;
    }
    
    /**
     * Same lookup as getCachedDeviceSetting against the state tree, with the same empty default
     * when any level is missing.
     */
    public String getCachedDeviceState(String groupName, String stateName) {
        String val = "";
        getCachedStateTree();
        if (null != cachedStateTree) {
            KvpNode group = cachedStateTree.getChild(groupName);
            if (null != group) {
                KvpNode state = group.getChild(stateName);
                if (null != state) {
                    val = state.getStringValue();
                }
            }
        }
        return val;
    }
    
    /**
     * Asks the manager for the current adapter every time; a DeviceNotConnectedException clears
     * the field, and the return value is the object just stored in deviceAdapter.
     */
    private PhysicalDeviceAdapter refreshPhysicalDeviceAdapter() {
        try {
            deviceAdapter = PhysicalDeviceAdapterManager.getInstance().getPhysicalDeviceAdapter(deviceId);
        } catch (DeviceNotConnectedException e) {
            deviceAdapter = null;
        }
        return deviceAdapter;
    }
    
    /**
     * Serializes all commands on this device through the object lock. Dispatch is by instanceof in
     * a fixed order, so a subclass of an earlier command type is handled as that type; anything
     * unmatched is forwarded to the device as is.
     */
    public synchronized void doCommand(RciCommand command) {
        SystemLog.debug("SoftDevice performing " + command.getName() + " command.");
        // Need to make sure to blow away any previous results or errors that may be set
        command.clearResult();
        if (command instanceof RCIDeviceQuerySettingCommand) {
            doQuerySettingCommand((RCIDeviceQuerySettingCommand)command);
        } else if (command instanceof RCIDeviceQueryStateCommand) {
            doQueryStateCommand((RCIDeviceQueryStateCommand)command);
        } else if (command instanceof RCIDeviceSetSettingCommand) {
            doSetSettingCommand((RCIDeviceSetSettingCommand)command);
        } else if (command instanceof RCIDeviceSetStateCommand) {
            doSetStateCommand((RCIDeviceSetStateCommand)command);
        } else if (command instanceof RCIDeviceRebootCommand) {
            doRebootCommand((RCIDeviceRebootCommand)command);
        } else if (command instanceof RCIDeviceSetFactoryDefaultCommand) {
            doSetFactoryDefaultCommand((RCIDeviceSetFactoryDefaultCommand)command);
        } else if (command instanceof RCIDeviceBackupCommand) {
            doBackupCommand((RCIDeviceBackupCommand)command);
        } else if (command instanceof RCIDeviceRestoreCommand) {
            doRestoreCommand((RCIDeviceRestoreCommand)command);
        } else if (command instanceof RCIDeviceDoCommand) {
            doDoCommand((RCIDeviceDoCommand)command);
        } else {
            doUnidentifiedCommand(command);
        }
    }
    
    /**
     * Answers from the cache when it can, otherwise from the device. The cache is used when it
     * exists and either no adapter is connected or the command lacks the get-latest option. A
     * query naming no groups needs the complete flag; a query naming groups needs every named
     * group cached, except that a miss when all named groups are soft attributes completes with no
     * result data set.
     */
    protected void doQuerySettingCommand(RCIDeviceQuerySettingCommand command) {
        boolean complete = false;
        refreshPhysicalDeviceAdapter();
        getCachedSettingTree();
        //
        // See if operation can be satisfied
        //
        KvpNode groups = command.getParameters();
        // isComplete here means the request asks for all groups (null or empty parameters), not
        // that the cache is complete.
        boolean isComplete = groups == null || groups.getChildCount() == 0;
        // Tags the alarm groups in the request with soft_attr so the device filter and
        // containsOnlySoftAttributes can recognise them.
        if (!isComplete) markSoftAttributes(groups);
        if (cachedSettingTree != null && (deviceAdapter == null || !command.hasGetLatestOption())) {
            if (isComplete) {
                if (cachedSettingTreeIsComplete) {
                    command.setResultData((KvpNode)cachedSettingTree.copy());
                    complete = true;
                }
            } else {
                // Example: request {system, mgmt_server_alarms} with only system cached sets
                // entryMiss; because system carries no soft_attr tag, the query falls through to
                // the device.
                boolean entryMiss = false;
                KvpNode temp = new KvpNode();
                Collection children = groups.getChildren(new ArrayList());
                Iterator iter = children.iterator();
                while (iter.hasNext()) {
                    KvpNode group = (KvpNode)iter.next();
                    KvpNode child = cachedSettingTree.getChild(group.getName());
                    if (child != null) {
                        temp.addChild((KvpNode)child.copy());
                    } else {
                        entryMiss = true;
                    }
                }
                if (!entryMiss) {
                    command.setResultData(temp);
                    complete = true;
                } else {
                    if (containsOnlySoftAttributes(groups)) {
                        // set for soft attrs only...so just return empty result data
                        complete = true;
                    }
                }
            }
        }
        
        if (!complete) {
            // Determine what has to be retrieved from the physical device
            if (deviceAdapter != null) {
                // The filter is set only around the device call and cleared right after, so it
                // applies to this exchange alone.
                command.setXmlFilter(softAttrFilter);
                deviceAdapter.doCommand(command);
                command.setXmlFilter(null);
                //
                // Update cache and persist result data
                //
                if (!command.hasErrors()) {
                    if (cachedSettingTree == null) cachedSettingTree = new KvpNode();
                    
                    if (isComplete) {
                        // A full query rebuilds the cache from the device reply, so the soft
                        // attribute groups are collected before clear() and carried back in
                        // through the reply; without this they would be lost.
                        KvpNode softAttributes = getSoftAttributes(cachedSettingTree);      // Save soft attributes
                        cachedSettingTree.clear();                                           // Clear all old cached data
                        cachedSettingTreeIsComplete = true;
                        
                        command.getResultData().merge(softAttributes);                      // Merge original soft attributes into result data
                    } else {
                        // The filter kept the named soft attribute groups from the device, so
                        // they are answered from the cache.
                        for (int i = 0; i < softAttrGroups.length; i++) {
                            if (groups.getChild(softAttrGroups[i]) != null) {
                                command.getResultData().mergeChild(cachedSettingTree.getChild(softAttrGroups[i]));
                            }
                        }
                    }
                    
                    // The reply, now including any soft attribute groups, is merged into the
                    // cache, then both the tree and this object are persisted so the complete flag
                    // survives.
                    cachedSettingTree.merge(command.getResultData());       // Merge new settings into cache
                    persistSettingData();
                    persistCoreData();
                }
            } else {
                // The cache could not answer and no device is connected: error 303 carrying the
                // device id.
                command.addError(new RciCommandError("", 303, RciCommandError.ERROR, deviceId));
            }
        }
    }
    
    /**
     * Applies a settings change to the device and mirrors it into the cache. A request holding any
     * untagged group needs a connected device and is otherwise rejected through queueCommand; a
     * request of soft attribute groups only is accepted offline and stored in the cache alone.
     */
    protected void doSetSettingCommand(RCIDeviceSetSettingCommand command) {
        refreshPhysicalDeviceAdapter();
        getCachedSettingTree();

        markSoftAttributes(command.getParameters());
        
        if (!containsOnlySoftAttributes(command.getParameters()) && deviceAdapter == null) {
            // Device is not available for the non-soft attributes
            queueCommand(command);
        } else {
            if (deviceAdapter != null) {
                command.setXmlFilter(softAttrFilter);
                deviceAdapter.doCommand(command);
                command.setXmlFilter(null);
            }

            // Runs even when offline. Alarm groups that validated cleanly are removed from the
            // cache so that, after the merge below, their content comes from this request. With
            // top-level errors in the reply nothing is merged, so they are kept.
            validateSoftAttributes(command.getParameters(), command.getResultData());
            
            // Now update model and persist
            if (!command.hasErrors()) {
                if (cachedSettingTree == null) cachedSettingTree = new KvpNode();
                // On full success the request itself, not the reply, is merged, as the request
                // holds the values that were written.
                cachedSettingTree.merge(command.getParameters());
            } else {
                if (cachedSettingTree != null) {
                    //
                    // Update the cache for all commands that did NOT fail first
                    //
                    KvpNode request = command.getParameters();
                    KvpNode results = command.getResultData();
                    // With errors, groups are merged from the request only when their reply node
                    // is error-free, and nothing is merged if the reply has top-level errors.
                    // Example: request {system, serial} where only serial fails merges system
                    // alone.
                    if (!results.hasLocalErrors()) {
                        Collection children = results.getChildren(new ArrayList());
                        Iterator iter = children.iterator();
                        while (iter.hasNext()) {
                            KvpNode group = (KvpNode)iter.next();
                            if (!group.hasErrors()) {
                                cachedSettingTree.mergeChild(request.getChild(group.getName()));
                            }
                        }
                    }
                }
            }
            // Persisted even when errors occurred, so partially merged groups and alarm groups
            // dropped by validateSoftAttributes are written out.
            persistSettingData();
            persistCoreData();
        }
    }
    
    /**
     * Mirrors doQuerySettingCommand without soft attributes or filters: a miss on any named group
     * goes to the device, and a full query clears the state cache before merging the reply.
     */
    protected void doQueryStateCommand(RCIDeviceQueryStateCommand command) {
        boolean complete = false;
        refreshPhysicalDeviceAdapter();
        getCachedStateTree();
        //
        // See if operation can be satisfied
        //
        KvpNode groups = command.getParameters();
        boolean isComplete = groups == null || groups.getChildCount() == 0;
        if (cachedStateTree != null && (deviceAdapter == null || !command.hasGetLatestOption())) {
            if (isComplete) {
                if (cachedStateTreeIsComplete) {
                    command.setResultData((KvpNode)cachedStateTree.copy());
                    complete = true;
                }
            } else {
                boolean entryMiss = false;
                KvpNode temp = new KvpNode();
                Collection children = groups.getChildren(new ArrayList());
                Iterator iter = children.iterator();
                while (iter.hasNext()) {
                    KvpNode group = (KvpNode)iter.next();
                    KvpNode child = cachedStateTree.getChild(group.getName());
                    if (child != null) {
                        temp.addChild((KvpNode)child.copy());
                    } else {
                        entryMiss = true;
                    }
                }
                if (!entryMiss) {
                    command.setResultData(temp);
                    complete = true;
                }
            }
        }
        
        if (!complete) {
            // Determine what has to be retrieved from the physical device
            if (deviceAdapter != null) {
                deviceAdapter.doCommand(command);
                //
                // Update cache and persist result data
                //
                if (!command.hasErrors()) {
                    if (cachedStateTree == null) cachedStateTree = new KvpNode();
                    
                    if (isComplete) {
                        cachedStateTree.clear();
                        cachedStateTreeIsComplete = true;
                    }
                    
                    cachedStateTree.merge(command.getResultData());
                    persistStateData();
                    persistCoreData();
                }
            } else {
              command.addError(new RciCommandError("", 303, RciCommandError.ERROR, deviceId));
            }
        }
    }
    
    /**
     * Unlike settings, every state change needs a connected device; the cache is updated only
     * after the device call, using the same per-group partial merge as doSetSettingCommand, and is
     * persisted in both branches.
     */
    protected void doSetStateCommand(RCIDeviceSetStateCommand command) {
        refreshPhysicalDeviceAdapter();
        getCachedStateTree();

        if (deviceAdapter != null) {
            deviceAdapter.doCommand(command);
            // Now update model and persist
            if (!command.hasErrors()) {
                if (cachedStateTree == null) cachedStateTree = new KvpNode();
                cachedStateTree.merge(command.getParameters());
                persistStateData();
                persistCoreData();
            } else {
                if (cachedStateTree != null) {
                    //
                    // Update the cache for all commands that did NOT fail first 
                    //
                    KvpNode request = command.getParameters();
                    KvpNode results = command.getResultData();
                    if (!results.hasLocalErrors()) {
                        Collection children = results.getChildren(new ArrayList());
                        Iterator iter = children.iterator();
                        while (iter.hasNext()) {
                            KvpNode group = (KvpNode)iter.next();
                            if (!group.hasErrors()) {
                                cachedStateTree.mergeChild(request.getChild(group.getName()));
                            }
                        }
                    }
                }
                persistStateData();
                persistCoreData();
            }
        } else {
          queueCommand(command);
        }
    }
    

    /**
     * Hands this device and the command to a new DeviceDoCommandStrategy on each call; this method
     * touches no cache itself.
     */
    protected void doDoCommand(RCIDeviceDoCommand command) {
        DeviceDoCommandStrategy strategy = new DeviceDoCommandStrategy();
        strategy.execute(this, command);
    }

    /**
     * Reboot has no handling of its own and takes the same path as an unknown command.
     */
    protected void doRebootCommand(RCIDeviceRebootCommand command) {
        doUnidentifiedCommand(command);
    }
    
    
    /**
     * Soft attribute groups are tagged and filtered as for a set. On success
     * invalidateCachedDeviceData(false) drops every cached setting and state, soft attributes
     * included, and both flags become false.
     */
    protected void doSetFactoryDefaultCommand(RCIDeviceSetFactoryDefaultCommand command) {
        markSoftAttributes(command.getParameters());
        command.setXmlFilter(softAttrFilter);
        doUnidentifiedCommand(command);
        command.setXmlFilter(null);
        if (!command.hasErrors()) {
            invalidateCachedDeviceData(false);
            persistSettingData();
            persistCoreData();
        }
    }
    
    /**
     * Stores a complete settings tree under the backup key. A complete cache is stored without
     * contacting the device; otherwise a full query through doQuerySettingCommand refreshes the
     * cache, which is then stored, and the query's errors are copied onto this command instead.
     */
    protected void doBackupCommand(RCIDeviceBackupCommand command) {
        refreshPhysicalDeviceAdapter();
        getCachedSettingTree();
        
        // Use cached data if available otherwise try to get data live from the device
        if (cachedSettingTree != null && cachedSettingTreeIsComplete) {
            SoftDevicePersistencyManager.putObject(deviceId, SoftDevicePersistencyManager.SD_BACKUP_KEY, cachedSettingTree);
        } else if (deviceAdapter != null) {
            RCIDeviceQuerySettingCommand query = new RCIDeviceQuerySettingCommand();
            doQuerySettingCommand(query);
            if (query.hasErrors()) {
                Collection errors = query.getErrors();
                Iterator iter = errors.iterator();
                while (iter.hasNext()) {
                    command.addError((RciCommandError)iter.next());
                }
            } else {
                SoftDevicePersistencyManager.putObject(deviceId, SoftDevicePersistencyManager.SD_BACKUP_KEY, cachedSettingTree);
            }
        } else {
            command.addError(new RciCommandError("", 303, RciCommandError.ERROR, "Device " + deviceId + " is not available"));
        }
    }
    
    /**
     * Replays the stored backup tree as a set-setting command, so the online/offline and soft
     * attribute rules of doSetSettingCommand apply; errors from that command are copied here, and
     * missing backup data gives a processing error.
     */
    protected void doRestoreCommand(RCIDeviceRestoreCommand command) {
        refreshPhysicalDeviceAdapter();
        getCachedSettingTree();
        
        KvpNode backupData = (KvpNode)SoftDevicePersistencyManager.getObject(deviceId, SoftDevicePersistencyManager.SD_BACKUP_KEY);
        if (backupData != null) {
            RCIDeviceSetSettingCommand set = new RCIDeviceSetSettingCommand(backupData);
            doSetSettingCommand(set);
            if (set.hasErrors()) {
                Collection errors = set.getErrors();
                Iterator iter = errors.iterator();
                while (iter.hasNext()) {
                    command.addError((RciCommandError)iter.next());
                }
            }
        } else {
            command.addProcessingError("Backup data for device " + deviceId + " is not available for restore operation");
        }
    }
    
    /**
     * The adapter returned by refreshPhysicalDeviceAdapter is the one just stored in
     * deviceAdapter, so the field is non-null inside the first branch.
     */
    protected  void doUnidentifiedCommand(RciCommand command) {
        // Send to the device if connected, otherwise report it as unavailable
        if (refreshPhysicalDeviceAdapter() != null) {
            deviceAdapter.doCommand(command);
        } else {
            queueCommand(command);
        }
    }
    
    /**
     * Starts a new thread per call; the work runs under this object's lock in doPendingOperations,
     * so it waits for any command already in progress.
     */
    public void doPendingOperationsAysynchronously() {
        new Thread() {
            public void run() {
                doPendingOperations();
            }
        }.start();
    }
    
    /**
     * Primes empty caches: with a connected adapter, a full settings query and then a full state
     * query run through doCommand when the matching cache is stale. Errors are only logged, so a
     * failed prime leaves the cache empty for the next attempt.
     */
    protected synchronized void doPendingOperations() {
        if (refreshPhysicalDeviceAdapter() == null)
            return;
        if (settingCacheIsStale()) {
            RCIDeviceQuerySettingCommand query = new RCIDeviceQuerySettingCommand();
            doCommand(query);
            if (query.hasErrors()) {
                Collection errors = query.getErrors();
                Iterator iter = errors.iterator();
                while (iter.hasNext()) {
                    RciCommandError error = (RciCommandError)iter.next();
                    SystemLog.debug("Error asynchronously fetching configuration settings for device " + deviceId + ": " + error.toString());
                }
            }
        }
        if (stateCacheIsStale()) {
            RCIDeviceQueryStateCommand query = new RCIDeviceQueryStateCommand();
            doCommand(query);
            if (query.hasErrors()) {
                Collection errors = query.getErrors();
                Iterator iter = errors.iterator();
                while (iter.hasNext()) {
                    RciCommandError error = (RciCommandError)iter.next();
                    SystemLog.debug("Error asynchronously fetching state for device " + deviceId + ": " + error.toString());
                }
            }
        }
    }
    
    /**
     * Every offline path ends here: the command receives error 303 naming the device.
     */
    private void queueCommand(RciCommand command) {
        // Currently we do not allow any queuing of command operations
        command.addError(new RciCommandError("", 303, RciCommandError.ERROR, "Device " + deviceId + " is not available"));
    }
        
    /**
     * Stale means absent or with no children. Priming is on unless the sd.autoprime.settings
     * property holds something other than true, compared case-insensitively; the property defaults
     * to true.
     */
    private boolean settingCacheIsStale() {
        KvpNode settings = getCachedSettingTree();
        return ((settings == null || settings.getChildCount() == 0) && 
                ("true".equalsIgnoreCase(PropertiesManager.getInstance().getProperty("sd.autoprime.settings","true"))));
    }
    
    /**
     * Same test for the state tree, controlled by sd.autoprime.state, which also defaults to true.
     */
    private boolean stateCacheIsStale() {
        KvpNode state = getCachedStateTree();
        return ((state == null || state.getChildCount() == 0) && 
                ("true".equalsIgnoreCase(PropertiesManager.getInstance().getProperty("sd.autoprime.state", "true"))));
    }
    
    /**
     * Trees are cleared in place rather than set to null, so later reads see an empty cache
     * instead of reloading the old persisted tree; the emptied trees are then persisted over the
     * stored ones. Soft attributes are extracted before clear() and merged back when asked.
     */
    public synchronized void invalidateCachedDeviceData(boolean keepSoftAttributes) {
        KvpNode settings = getCachedSettingTree();
        if (settings != null) {
            KvpNode softAttributes = null;
            if (keepSoftAttributes) softAttributes = getSoftAttributes(cachedSettingTree); // Store soft attribute data
            settings.clear();
            if (keepSoftAttributes && softAttributes != null) settings.merge(softAttributes);
        }
        cachedSettingTreeIsComplete = false;
        
        KvpNode state = getCachedStateTree();
        if (state != null) {
            state.clear();
        }
        cachedStateTreeIsComplete = false;
        persistAllData();
    }
    
    private void persistAllData() {
        persistSettingData();
        persistStateData();
        persistCoreData();
    }
    
    /**
     * Settings writes fire event type 1 and state writes fire 0; nothing is stored or fired while
     * the tree is null.
     */
    private void persistSettingData() {
        if (cachedSettingTree != null) {
            SoftDevicePersistencyManager.putObject(deviceId, SoftDevicePersistencyManager.SD_SETTINGS_KEY, cachedSettingTree);
            fireDeviceChanged(1);
        }
    }
    
    private void persistStateData() {
        if (cachedStateTree != null) {
            SoftDevicePersistencyManager.putObject(deviceId, SoftDevicePersistencyManager.SD_STATE_KEY, cachedStateTree);
            fireDeviceChanged(0);
        }
    }
    
    /**
     * Stores this object under the core key so the completeness flags survive; the handlers call
     * it after each tree write.
     */
    private void persistCoreData() {
        SoftDevicePersistencyManager.putObject(deviceId, SoftDevicePersistencyManager.SD_CORE_KEY, this);            
    }
    
    private void loadSettingData() {
        if (cachedSettingTree == null)
            cachedSettingTree = (KvpNode)SoftDevicePersistencyManager.getObject(deviceId, SoftDevicePersistencyManager.SD_SETTINGS_KEY);
    }
    
    private void loadStateData() {
        if (cachedStateTree == null)
            cachedStateTree = (KvpNode)SoftDevicePersistencyManager.getObject(deviceId, SoftDevicePersistencyManager.SD_STATE_KEY);
    }
    
    /**
     * Listeners run on the caller's thread while the listener list is locked, and from the command
     * handlers also while this device is locked.
     */
    private void fireDeviceChanged(int eventType) {
        synchronized (changeListeners) {
            Iterator iter = changeListeners.iterator();
            while (iter.hasNext()) {
                SoftDeviceChangeListener listener = (SoftDeviceChangeListener)iter.next();
                listener.softDeviceChanged(this, eventType);
            }
        }
    }
    
    /**
     * The hidden soft_attr value 1 matches the attribute name and value softAttrFilter was built
     * with; groups not named in softAttrGroups are left untouched.
     */
    private void markSoftAttributes(KvpNode groups) {
        for (int i = 0; i < softAttrGroups.length; i++) {
            KvpNode group = groups.getChild(softAttrGroups[i]);
            if (group != null) {
                group.setHiddenAttribute("soft_attr", "1");
            }
        }
    }
    
    /**
     * Builds a new root holding the alarm groups found in the given tree; absent groups are
     * skipped, giving an empty root when neither is present.
     */
    private KvpNode getSoftAttributes(KvpNode groups) {
        KvpNode newTree = new KvpNode();
        for (int i = 0; i < softAttrGroups.length; i++) {
            KvpNode group = groups.getChild(softAttrGroups[i]);
            if (group != null) {
                newTree.addChild(group);
            }
        }
        return newTree;
    }
    
    /**
     * True when every top-level group carries a non-empty hidden soft_attr, and also for a request
     * with no groups; the loop stops at the first untagged group.
     */
    private boolean containsOnlySoftAttributes(KvpNode groups) {
        ArrayList groupNodes = new ArrayList();
        groups.getChildren(groupNodes);
        Iterator iter = groupNodes.iterator();
        boolean onlySoftAttrs = true;
        while (iter.hasNext()) {
            KvpNode group = (KvpNode)iter.next();
            String desc = group.getHiddenAttribute("soft_attr");
            if (desc == null || desc.length() == 0) {
                // found a group that's not a soft attribute so return false
                onlySoftAttrs = false;
                break;
            }
        }
        return onlySoftAttrs;
    }
    
    /**
     * AlarmHelper.validateAlarms checks the alarm groups of the request against the reply. Removal
     * is by the group names found in the reply, so a request touching only one of the two alarm
     * groups leaves the other cached.
     */
    private void validateSoftAttributes(KvpNode request, KvpNode result) {
        // Alarm validation
        AlarmHelper.validateAlarms(request, result);
        
        // Drop the alarm groups that validated without errors from the settings cache, unless the
        // device reply has top-level errors
        if (cachedSettingTree != null) {
            KvpNode alarmGroup = result.getChild("mgmt_server_alarms");
            if (alarmGroup != null && !alarmGroup.hasErrors() && !result.hasLocalErrors()) {
                cachedSettingTree.removeChild(alarmGroup.getName());
            }
            KvpNode alarmActionGroup = result.getChild("mgmt_server_alarm_actions");
            if (alarmActionGroup != null && !alarmActionGroup.hasErrors() && !result.hasLocalErrors()) {
                cachedSettingTree.removeChild(alarmActionGroup.getName());
            }
        }
    }
    
    /**
     * Writes the revision tag, then the three identity strings and the two flags; readObject reads
     * them back in exactly this order, so any change here must be matched there.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException
    {
        stream.defaultWriteObject();
        stream.writeInt(CURRENT_REV);
        stream.writeObject(deviceType);
        stream.writeObject(deviceVersion);
        stream.writeObject(deviceId);
        stream.writeBoolean(cachedSettingTreeIsComplete);
        stream.writeBoolean(cachedStateTreeIsComplete);
    }
    
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        // The tag is read before the fields because it decides how the remaining stream is
        // decoded.
        stream.defaultReadObject();
        int version = stream.readInt();
        
        switch (version) {
        // Trees and adapter are reset to null so the next cache access reloads trees from
        // persistence and the next command looks up a fresh adapter.
        case REV_0001:
            deviceType = (String)stream.readObject();
            deviceVersion = (String)stream.readObject();
            deviceId = (String)stream.readObject();
            cachedSettingTreeIsComplete = stream.readBoolean();
            cachedStateTreeIsComplete = stream.readBoolean();
            cachedSettingTree = null;
            cachedStateTree = null;
            deviceAdapter = null;
            break;
        }
    }
}
