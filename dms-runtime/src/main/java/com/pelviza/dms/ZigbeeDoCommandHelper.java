package com.pelviza.dms;

import com.pelviza.config.core.KvpNode;
import com.pelviza.config.core.RCIDeviceDoCommand;
import com.pelviza.config.core.RCIDeviceQueryStateCommand;
import com.pelviza.config.core.RciCommandError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Read commands are first answered from the cloud store using a copy of the request. The gateway
 * is asked only when action=get_latest or the store has nothing. Gateway results are persisted and
 * then re-read from the store, so the reply always comes from the store.
 */
public class ZigbeeDoCommandHelper
{

    //Allows a single attempt to look up the device adapter.
    protected boolean refreshDeviceAdapter = true;

    /**
     * Looked up at most once per helper instance; see refreshDeviceAdapter.
     */
    protected PhysicalDeviceAdapter deviceAdapter = null;

    /**
    * @param rcc
    * @param cmdNode
    */
    public void doDiscover(RCIDeviceDoCommand rcc, KvpNode cmdNode)
    {
        //First, lets duplicate our command and run it only against the cloud...
        RCIDeviceDoCommand parallelCommand = 
           dupDoCommand(rcc, cmdNode, true);
        ZigbeePersistencyHelper zph = new ZigbeePersistencyHelper();
        zph.doDiscover(parallelCommand);
        
        // The persistency helper must leave a child named like cmdNode in the result, because it
        // is dereferenced right away.
        KvpNode parallelNode = 
           parallelCommand.getResultData().getChild(cmdNode.getName());
 
        //Did we find anything on the cloud meeting the request?
        boolean fndInCloud = parallelNode.getChildCount("device") > 0;
        
        //This is part of the action=get_latest contract... if the caller
        //specified action=get_latest, then we always go to the gateway.
        boolean executeGW = isGetLatest(rcc);
        
       //We want to hit the gw if caller specified action=get_latest or if
       //we have nothing in cloud.
       executeGW = (executeGW || !fndInCloud);
        // Cloud hit without get_latest: cloud only. get_latest, or nothing in cloud: the gateway
        // is asked.
        if (executeGW)
        {
             RCIDeviceDoCommand gwCommand = deviceDoCommand(rcc, cmdNode);
             // Null means no adapter is available; errors mean the adapter answered badly. In both
             // cases the cloud result is returned with the warning or errors attached.
             if (gwCommand == null || gwCommand.hasErrors())
             {
                 if (gwCommand == null)
                 {    
                     addGatewayNotAvailableWarning(parallelNode);
                 }    
                 else
                 {
                     addErrorServicingRequest(parallelNode, gwCommand);
                 }    
                 //Just add the parallel node now...
                 rcc.getResultData().addChild(parallelNode);
                 // Discover only: the gateway confirmed nothing, so every device is tagged
                 // found=false.
                 tagNotFound(rcc);
             }    
             else
             {
                 // The gateway command was built without device_id and pan_id. They are copied
                 // onto it before persisting so the store can key the results.
                 copyGatewayAttributes(rcc, gwCommand);
                 // Order matters: persist gateway results, re-read them into rcc, then tag.
                 // Re-reading first would answer from stale store data.
                 zph.persistDiscover(gwCommand);
                 zph.doDiscover(rcc);
                 // Compares the devices now in rcc against the ext_addrs the gateway reported.
                 tagFound(rcc, gwCommand);
             }    
        }    
        else
        {
            //If we are here, we got results from cloud and caller did not
            //specify action.
            rcc.getResultData().addChild(parallelNode);
            tagNotFound(rcc);
        }    
    }   

    /**
    * @param rcc
    * @param cmdNode
    */
    public void doQueryState(RCIDeviceDoCommand rcc, KvpNode cmdNode)
    {
        //First, lets duplicate our command and run it only against the cloud...
        RCIDeviceDoCommand parallelCommand = 
           dupDoCommand(rcc, cmdNode, true);
        ZigbeePersistencyHelper zph = new ZigbeePersistencyHelper();
        zph.doQueryState(parallelCommand, cmdNode);
        
        // Unlike discover, any child at all counts as a cloud hit here, not only device children.
        KvpNode parallelNode = 
           parallelCommand.getResultData().getChild(cmdNode.getName());
        
        //Did we find anything on the cloud meeting the request?
        boolean fndInCloud = parallelNode.getChildCount() > 0;
        
        //This is part of the action=get_latest contract... if the caller
        //specified action=get_latest, then we always go to the gateway.
        boolean executeGW = isGetLatest(rcc);
        
       //We want to hit the gw if caller specified action=get_latest or if
       //we have nothing in cloud.
       executeGW = (executeGW || !fndInCloud);
        if (executeGW)
        {
             RCIDeviceDoCommand gwCommand = deviceDoCommand(rcc, cmdNode);
             if (gwCommand == null || gwCommand.hasErrors())
             {
                 if (gwCommand == null)
                 {    
                     addGatewayNotAvailableWarning(parallelNode);
                 }    
                 else
                 {
                     addErrorServicingRequest(parallelNode, gwCommand);
                 }    
                 //Just add the parallel node now...
                 rcc.getResultData().addChild(parallelNode);
             }    
             else
             {
                 copyGatewayAttributes(rcc, gwCommand);
                 zph.persistQueryState(gwCommand, cmdNode);
                 zph.doQueryState(rcc, cmdNode);
             }    
        }    
        else
        {
            //If we are here, we got results from cloud and caller did not
            //specify action.
            rcc.getResultData().addChild(parallelNode);
        }    
    }
    
    
 
    
   /**
    * @param rcc
    * @param cmdNode
    */
    public void doQuerySetting(RCIDeviceDoCommand rcc, KvpNode cmdNode)
    {
        //First, lets duplicate our command and run it only against the cloud...
        RCIDeviceDoCommand parallelCommand = 
           dupDoCommand(rcc, cmdNode, true);
        ZigbeePersistencyHelper zph = new ZigbeePersistencyHelper();
        zph.doQuerySetting(parallelCommand, cmdNode);
        
        KvpNode parallelNode = 
           parallelCommand.getResultData().getChild(cmdNode.getName());
        
        //Did we find anything on the cloud meeting the request?
        boolean fndInCloud = parallelNode.getChildCount() > 0;
        
        //This is part of the action=get_latest contract... if the caller
        //specified action=get_latest, then we always go to the gateway.
        boolean executeGW = isGetLatest(rcc);
        
       //We want to hit the gw if caller specified action=get_latest or if
       //we have nothing in cloud.
       executeGW = (executeGW || !fndInCloud);
        if (executeGW)
        {
             RCIDeviceDoCommand gwCommand = deviceDoCommand(rcc, cmdNode);
             if (gwCommand == null || gwCommand.hasErrors())
             {
                 if (gwCommand == null)
                 {    
                     addGatewayNotAvailableWarning(parallelNode);
                 }    
                 else
                 {
                     addErrorServicingRequest(parallelNode, gwCommand);
                 }    
                 //Just add the parallel node now...
                 rcc.getResultData().addChild(parallelNode);
             }    
             else
             {
                 copyGatewayAttributes(rcc, gwCommand);
                 zph.persistQuerySetting(gwCommand, cmdNode);
                 zph.doQuerySetting(rcc, cmdNode);
             }    
        }    
        else
        {
            //If we are here, we got results from cloud and caller did not
            //specify action.
            rcc.getResultData().addChild(parallelNode);
        }    
    }

   /**
    * @param rcc
    * @param cmdNode
    */
    public void doGetDescriptor(RCIDeviceDoCommand rcc, KvpNode cmdNode)
    {
        //First, lets duplicate our command and run it only against the cloud...
        RCIDeviceDoCommand parallelCommand = 
           dupDoCommand(rcc, cmdNode, true);
        ZigbeePersistencyHelper zph = new ZigbeePersistencyHelper();
        zph.doGetDescriptors(parallelCommand, cmdNode);
        
        KvpNode parallelNode = 
           parallelCommand.getResultData().getChild(cmdNode.getName());
        
        //Did we find anything on the cloud meeting the request?
        boolean fndInCloud = parallelNode.getChildCount() > 0;
        
        //This is part of the action=get_latest contract... if the caller
        //specified action=get_latest, then we always go to the gateway.
        boolean executeGW = isGetLatest(rcc);
        
       //We want to hit the gw if caller specified action=get_latest or if
       //we have nothing in cloud.
       executeGW = (executeGW || !fndInCloud);
        if (executeGW)
        {
             RCIDeviceDoCommand gwCommand = deviceDoCommand(rcc, cmdNode);
             if (gwCommand == null || gwCommand.hasErrors())
             {
                 if (gwCommand == null)
                 {    
                     addGatewayNotAvailableWarning(parallelNode);
                 }    
                 else
                 {
                     addErrorServicingRequest(parallelNode, gwCommand);
                 }    
                 //Just add the parallel node now...
                 rcc.getResultData().addChild(parallelNode);
             }    
             else
             {
                 copyGatewayAttributes(rcc, gwCommand);
                 zph.persistGetDescriptors(gwCommand, cmdNode);
                 zph.doGetDescriptors(rcc, cmdNode);
             }    
        }    
        else
        {
            //If we are here, we got results from cloud and caller did not
            //specify action.
            rcc.getResultData().addChild(parallelNode);
        }    
    }

    /**
    * @param rcc
    * @param cmdNode
    */
    public void doGetBinding(RCIDeviceDoCommand rcc, KvpNode cmdNode)
    {
        //First, lets duplicate our command and run it only against the cloud...
        RCIDeviceDoCommand parallelCommand = 
           dupDoCommand(rcc, cmdNode, true);
        ZigbeePersistencyHelper zph = new ZigbeePersistencyHelper();
        zph.doGetBindings(parallelCommand, cmdNode);
        
        KvpNode parallelNode = 
           parallelCommand.getResultData().getChild(cmdNode.getName());
        
        //Did we find anything on the cloud meeting the request?
        boolean fndInCloud = parallelNode.getChildCount() > 0;
        
        //This is part of the action=get_latest contract... if the caller
        //specified action=get_latest, then we always go to the gateway.
        boolean executeGW = isGetLatest(rcc);
        
       //We want to hit the gw if caller specified action=get_latest or if
       //we have nothing in cloud.
       executeGW = (executeGW || !fndInCloud);
        if (executeGW)
        {
             RCIDeviceDoCommand gwCommand = deviceDoCommand(rcc, cmdNode);
             if (gwCommand == null || gwCommand.hasErrors())
             {
                 if (gwCommand == null)
                 {    
                     addGatewayNotAvailableWarning(parallelNode);
                 }    
                 else
                 {
                     addErrorServicingRequest(parallelNode, gwCommand);
                 }    
                 //Just add the parallel node now...
                 rcc.getResultData().addChild(parallelNode);
             }    
             else
             {
                 copyGatewayAttributes(rcc, gwCommand);
                 zph.persistGetBindings(gwCommand, cmdNode);
                 zph.doGetBindings(rcc, cmdNode);
             }    
        }    
        else
        {
            //If we are here, we got results from cloud and caller did not
            //specify action.
            rcc.getResultData().addChild(parallelNode);
        }    
    }
    
    /**
    * @param rcc
    * @param cmdNode
    */
    public void doSetSetting(RCIDeviceDoCommand rcc, KvpNode cmdNode)
    {
        //For sets, all we do is send to gateway, get the response, and stuff
        //those results into our cloud database.  That's all we need to do.
        RCIDeviceDoCommand gwCommand = deviceDoCommand(rcc, cmdNode);
        
        // Gateway errors are passed through as-is and nothing is persisted. Only the null case
        // builds a result, so the addChild below works for both paths.
        if (gwCommand == null || gwCommand.hasErrors())
        {
            if (gwCommand == null)
            {
                // The synthetic result keeps the request's addr so callers can match it to the
                // node.
                KvpNode resultNode = new KvpNode(cmdNode.getName());
                resultNode.setAttribute("addr", cmdNode.getAttribute("addr"));
                addGatewayNotAvailableWarning(resultNode);
                gwCommand = new RCIDeviceDoCommand(cmdNode);
                gwCommand.getResultData().addChild(resultNode);
            }    
        }    
        else
        {
            copyGatewayAttributes(rcc, gwCommand);
            ZigbeePersistencyHelper zph = new ZigbeePersistencyHelper();
            zph.persistSetSetting(gwCommand, cmdNode);
        }   
        
        rcc.getResultData().addChild(gwCommand.getResultData().getChild(
            cmdNode.getName()));
    }
    /**
    * @param rcc
    * @param cmdNode
    */
    public void doSetDescriptor(RCIDeviceDoCommand rcc, KvpNode cmdNode)
    {
        //For sets, all we do is send to gateway, get the response, and stuff
        //those results into our cloud database.  That's all we need to do.
        RCIDeviceDoCommand gwCommand = deviceDoCommand(rcc, cmdNode);
        
        if (gwCommand == null || gwCommand.hasErrors())
        {
            if (gwCommand == null)
            {
                KvpNode resultNode = new KvpNode(cmdNode.getName());
                resultNode.setAttribute("addr", cmdNode.getAttribute("addr"));
                addGatewayNotAvailableWarning(resultNode);
                gwCommand = new RCIDeviceDoCommand(cmdNode);
                gwCommand.getResultData().addChild(resultNode);
            }    
        }    
        else
        {
            copyGatewayAttributes(rcc, gwCommand);
            ZigbeePersistencyHelper zph = new ZigbeePersistencyHelper();
            zph.persistSetDescriptor(rcc, cmdNode);
        }    
        
        rcc.getResultData().addChild(gwCommand.getResultData().getChild(
            cmdNode.getName()));
    }
    
    /**
    * @param rcc
    * @param cmdNode
    */
    public void doRemoveNode(RCIDeviceDoCommand rcc, KvpNode cmdNode)
    {
        ZigbeePersistencyHelper zph = new ZigbeePersistencyHelper();
        // Removal touches only the store, never the gateway.
        zph.removeNode(rcc, cmdNode);
    }   
    
    
    /**
    * @param rcc
    * @param cmdNode
    */
    public void doUnknownCommand(RCIDeviceDoCommand rcc, KvpNode cmdNode)
    {
        //Simply forward it on and return the captured result.
        RCIDeviceDoCommand gwCommand = deviceDoCommand(rcc, cmdNode);
        
        // With no gateway, both the warning and the generic error header are attached;
        // addErrorServicingRequest accepts a null command.
        if (gwCommand == null)
        {
            KvpNode resultNode = new KvpNode(cmdNode.getName());
            addGatewayNotAvailableWarning(resultNode);
            addErrorServicingRequest(resultNode, gwCommand);
            rcc.getResultData().addChild(resultNode);
        }    
        else
        {
            KvpNode resultNode = gwCommand.getResultData().getChild(
                cmdNode.getName());
            // A missing result child gets the generic header plus any gateway errors.
            if (resultNode != null)
            {
                rcc.getResultData().addChild(resultNode);
            }    
            else
            {
                /*This should only happen if adapter error processing the
                 * command. 
                 */
                resultNode = new KvpNode(cmdNode.getName());
                addErrorServicingRequest(resultNode, gwCommand);
                rcc.getResultData().addChild(resultNode);
            }
            
        }
    }
    
    
    /**
    * @param rcc
    * @param cmdNode
    */
    public void handleSpecialCaseSet(RCIDeviceDoCommand rcc, KvpNode cmdNode)
    {
        //For now, radio set is where special processing is handled.
        
        //First, we want to determine if our set was successful.
        MeshNodeAddress mna = new MeshNodeAddress(cmdNode.getAttribute(
            "addr"));
            
        // Must run after the set's result has been added to rcc; the result is matched by the addr
        // attribute.
        KvpNode resultNode = findResult(rcc.getResultData(), 
           cmdNode.getName(), mna);
        // A failed or missing set result leaves the cloud store untouched.
        if (resultNode == null || resultNode.hasErrors())
        {
            //Nothing to do here because set failed.
        }    
        else
        {
            //Ok, set was successful, so lets see if the caller changed
            //any value that needs to be pushed into our cloud datastore.
            KvpNode radioPanIdNode = commandContains(cmdNode, "radio", "pan_id");
            // Only a radio/pan_id change triggers cloud updates.
            if (radioPanIdNode != null)
            {
                handleChangedRadioPanId(rcc, mna, radioPanIdNode);
            }   
        }    
    }

    private void handleChangedRadioPanId(RCIDeviceDoCommand rcc, 
       MeshNodeAddress mna, KvpNode panIdNode)
    {
        String panId = panIdNode.getStringValue();
        String softDeviceId = (String)rcc.getAttributes().get("device_id");
        
        //Before we update cloud, lets ensure we are talking about the radio
        //that is the gateway.                      
        SoftDeviceProperties sdp = SoftDeviceManager.getInstance().getProperties(
            softDeviceId);
        // A null properties object or unset address makes this false through the catch in
        // isGatewayRadio. An unset address is "", which matches only an empty addr.
        if (!isGatewayRadio(sdp, mna))
        {
            return;
        }
        
        //We are fairly confident that this is a gateway pan ID.  Lets
        //push it into our cloud database.  If, and only if, we successfully
        //save this pan id in cloud will we goad the cloud dm into running
        //to get latest state (which will populate the newly saved pan ID).
        ZigbeePersistencyHelper zph = new ZigbeePersistencyHelper();
        boolean wasUpdated = zph.updateGateway(rcc, panId);
        
        // The refresh runs only if the cloud update succeeded.
        if (wasUpdated)
        {
            try
            {
                // Failures are swallowed because the set reply is already built.
                kludgeFreshZigbeeState(softDeviceId);
            }
            catch (Exception anyEx)
            {
                
            }    
        }    
    }
    
    private boolean isGatewayRadio(SoftDeviceProperties sdp, 
       MeshNodeAddress mna)
    {
        try
        {
            String p = sdp.getProperty(SoftDeviceProperties.ZIGBEE_GW_ADDR);
            return p.equals(mna.getAddress());
        }
        catch (Exception anyEx)
        {
            //Nothing to do here.
            return false;
        }   
    }
    private RCIDeviceDoCommand deviceDoCommand(RCIDeviceDoCommand rcc, 
       KvpNode cmdNode)
    {
        RCIDeviceDoCommand ret = null;
        String softDeviceId = (String)rcc.getAttributes().get("device_id");
        // Only the first call per instance actually looks up the adapter.
        refreshDeviceAdapter(softDeviceId);
        if (deviceAdapter != null)
        {
            // false leaves device_id and pan_id off the gateway command; callers copy them on
            // after a successful reply.
            RCIDeviceDoCommand duppedCommand = dupDoCommand(rcc, cmdNode, false);
            deviceAdapter.doCommand(duppedCommand);
            ret = duppedCommand;
        }    
        return ret;
    }
    
    private void addErrorServicingRequest(KvpNode targetNode, 
       RCIDeviceDoCommand gwCommand)
    {
        // The generic header error always comes first, followed by the gateway's errors in their
        // own order.
        targetNode.addError(getErrorServicingRequest());
        if (gwCommand != null)
        {
            Iterator gwErrorsItr = gwCommand.getErrors().iterator();
            while (gwErrorsItr.hasNext())
            {
                RciCommandError rce = (RciCommandError)gwErrorsItr.next();
                 targetNode.addError(rce);
            }    
        }    
    }
 

    
    private RciCommandError getErrorServicingRequest()
    {
        return new RciCommandError("", 
                         300,
                         RciCommandError.ERROR,
                         "Problems were encountered servicing this request:");
    }    

   /**
    * @param targetNode
    */
    private void addGatewayNotAvailableWarning(KvpNode targetNode)
    {
        RciCommandError rce = getGatewayNotAvailableWarning();
        targetNode.addError(rce);
    }    
   

    private RciCommandError getGatewayNotAvailableWarning()
    {
        return new RciCommandError("", 
                         303,
                         RciCommandError.WARNING,
                         "The gateway device is not able to service " +
                         "a request at this time.");
    }
    
    private void refreshDeviceAdapter(String softDeviceId)
    {
        // The flag is cleared before the lookup, so a failed or null result is never retried on
        // this instance. A fresh helper is needed to try again. Exceptions other than
        // DeviceNotConnectedException propagate with the flag already cleared.
        if (deviceAdapter == null && refreshDeviceAdapter == true)
        {
            //Lets attempt to refresh here.
            refreshDeviceAdapter = false;
            try
            {
                deviceAdapter = 
                   PhysicalDeviceAdapterManager.getInstance().getPhysicalDeviceAdapter(
                   softDeviceId);
            }
            catch (DeviceNotConnectedException dnce)
            {
                deviceAdapter = null;
            }    
        }    
    }
    

    /**
     * The match is exact and case-sensitive. A missing action gives false.
     */
    private boolean isGetLatest(RCIDeviceDoCommand rcc)
    {
         HashMap map = rcc.getAttributes();
         String action = (String)map.get("action");
         if (action != null)
         {
             if ("get_latest".equals(action))
             {
                 return true;
             }    
         }    
         return false;
    }
    
    
    private KvpNode findResult(KvpNode responseRoot, String childName, 
    MeshNodeAddress mna)
    {
        //Iterate responseRoot to see if we can locate mna within parallelCommand
        //results.
        KvpNode ret = null;
        ArrayList children = new ArrayList();
        // The first child whose addr matches wins. Children without an addr throw inside the try
        // and are skipped.
        responseRoot.getChildren(childName,children);
        Iterator childItr = children.iterator();
        while (childItr.hasNext())
        {
            KvpNode node = (KvpNode)childItr.next();
            try 
            {
                String addr = node.getAttribute("addr");
                if (addr.equals(mna.getAddress()))
                {
                    ret = node;
                    break;
                }    
            }
            catch (Exception e)
            {
                //We had a problem, lets just keep going.
            }    
        } 
        
        return ret;        
    }
    
    private RCIDeviceDoCommand dupDoCommand(RCIDeviceDoCommand rdd, 
       KvpNode currentNode, boolean rememberGWAttrs)
    {
        //Create our target do_command
        KvpNode dcNode = new KvpNode("do_command");
        // Every duplicate targets zigbee, whatever the original command's target.
        dcNode.setAttribute("target", "zigbee");
        dcNode.addChild(currentNode);
        RCIDeviceDoCommand ret = new RCIDeviceDoCommand(dcNode);
        
        if (rememberGWAttrs)
        {
            copyGatewayAttributes(rdd, ret);
        }
        return ret;
    }
    
    private void copyGatewayAttributes(RCIDeviceDoCommand source, 
       RCIDeviceDoCommand target)
    {
        HashMap map = source.getAttributes();
        // A missing source attribute is passed on as null.
        target.addAttribute("device_id", (String)map.get("device_id"));
        target.addAttribute("pan_id", (String)map.get("pan_id"));
    }    
    
    private void tagFound(RCIDeviceDoCommand origDiscover, 
       RCIDeviceDoCommand gwResults)
    {
        //Lets set "found" on all devices in original discovery
        //    branded within origDiscover
        KvpNode node = origDiscover.getResultData().getChild("discover");
        
        //Paranoia...
        if (node == null)
        {    
            // If either side has no discover node, no device gets a found attribute at all.
            return;
        }
        else
        {
            //We'll cycle through the results from zigbee first, and 
            //build up a list of ext_addrs to "compare" to.  As for
            //origDiscover, we'll simply tag the "found" attribute on
            //those nodes.
            KvpNode node2 =  gwResults.getResultData().getChild("discover");
            if (node2 == null)
            {
                return;
            }    
            else
            {
                ArrayList gwExtAddrList = new ArrayList();
                ArrayList children = new ArrayList();
                node2.getChildren("device", children);
                for (Iterator iter = children.iterator(); iter.hasNext(); )
                {
                    KvpNode device = (KvpNode)iter.next();
                    KvpNode eaNode = device.getChild("ext_addr");
                    // Matching uses String.equals through ArrayList.contains, a linear scan. For
                    // example, 10 gateway devices and 10 cloud devices cost up to 100 comparisons.
                    gwExtAddrList.add(eaNode.getStringValue());
                }    
                
                //Now tag those wanting tags...
                ArrayList wantyList = new ArrayList();
                node.getChildren("device", wantyList);
                for (Iterator iter = wantyList.iterator(); iter.hasNext(); )
                {
                    KvpNode device = (KvpNode)iter.next();
                    KvpNode eaNode = device.getChild("ext_addr");
                    if (gwExtAddrList.contains(eaNode.getStringValue()) == true)
                    {
                       //It was found 
                       device.setAttribute("found", "true");
                    } 
                    else
                    {
                       // Devices the gateway did not report are marked false explicitly, not left
                       // untagged.
                       device.setAttribute("found", "false");
                    }    
                }   
            }    
        }   
    }
    
    private void tagNotFound(RCIDeviceDoCommand origDiscover)
    {
        KvpNode node = origDiscover.getResultData().getChild("discover");
        
        //Paranoia...
        if (node == null)
        {    
            return;
        }   
        
        //Otherwise, just tag everything.
        ArrayList wantyList = new ArrayList();
        node.getChildren("device", wantyList);
        for (Iterator iter = wantyList.iterator(); iter.hasNext(); )
        {
              KvpNode device = (KvpNode)iter.next();
              device.setAttribute("found", "false");
        }   
    }
        
    private KvpNode commandContains(KvpNode cmdNode, String direct, 
       String nested)
    {
        KvpNode ret = null;
        try
        {
            //Lets do this the lazy way.  We'll grab the direct
            //node, then retrieve the nested...
            
            //If our getChild throws an exeception, so be it.
            KvpNode directNode = cmdNode.getChild(direct);
            // A missing direct node throws here and ends in null, so a non-null result needs both
            // levels present.
            ret = directNode.getChild(nested);
        }
        catch (Exception anyX)
        {
            //We didn't find what the caller requested.
        }   
        
        return ret;
    }    
    
    private void kludgeFreshZigbeeState(String softDeviceId)
    {
         //Format request to do_command zigbee/query_state:
         //      <query_state>
         //        <zigbee_state/>
         //      </query_state>  
         KvpNode qsNode = new KvpNode("query_state");
         KvpNode zbNode = new KvpNode("zigbee_state");
         qsNode.addChild(zbNode);
         RCIDeviceQueryStateCommand queryCommand = new RCIDeviceQueryStateCommand(qsNode);
         // get_latest is the action value isGetLatest treats as a demand to ask the gateway.
         queryCommand.addAttribute("action", "get_latest");
         
         //Execute
         try
         {
             //Get device by device_id
             SoftDeviceManager.getInstance().getSoftDevice(softDeviceId).doCommand(queryCommand);
         }
         catch (Exception anyEx)
         {
             // Errors are only printed, never rethrown to the caller.
             anyEx.printStackTrace();
         }    
    }
    

    /**
     * Wraps the raw addr attribute, which may be null; equality is checked by comparing getAddress
     * strings.
     */
    private class MeshNodeAddress
    {
        protected String address = null;
        
        public MeshNodeAddress(String addr)
        {
           this.address = addr;
        }
        
        public String getAddress()
        {
            return address;
        }    
    }


}
