/*
 * Services ZigBee sub-commands of a device do_command by combining a cache kept by
 * ZigbeePersistencyHelper with live requests relayed through a PhysicalDeviceAdapter. Queries read
 * the cache first and go to the device on a get_latest action or, except discovery, an empty
 * cached result; a good reply is persisted and the cache re-read into the caller's result,
 * otherwise the cached node returns with a warning or errors. Set and unknown commands always go
 * to the device. The adapter is looked up once per instance. handleSpecialCaseSet must run after a
 * set's result is in the command's result data.
 */
package com.pelviza.dms;

import com.pelviza.config.core.KvpNode;
import com.pelviza.config.core.RCIDeviceDoCommand;
import com.pelviza.config.core.RCIDeviceQueryStateCommand;
import com.pelviza.config.core.RciCommandError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class ZigbeeDoCommandHelper {

	/**
	 * Cleared by the first adapter lookup, so a failed lookup is never retried by this instance.
	 */
	protected boolean refreshDeviceAdapter = true;
	/**
	 * Obtained for the device_id of the first relayed command; later commands reuse it whatever
	 * device_id they carry.
	 */
	protected PhysicalDeviceAdapter deviceAdapter = null;

	/**
	 * Unlike the other queries, discovery goes to the device only on get_latest; an empty cached
	 * result is returned without a device request.
	 */
	public void doDiscover(RCIDeviceDoCommand devDoCommand, KvpNode zigbeeCmd) {
		RCIDeviceDoCommand doCommand = dupDoCommand(devDoCommand, zigbeeCmd, true);
		ZigbeePersistencyHelper persHelper = new ZigbeePersistencyHelper();
		KvpNode persistedTree;
		KvpNode discover;
		
		// The cache is read into a private copy, so the caller's result receives the cached node
		// only on the fallback paths; after a successful refresh the second doDiscover fills
		// devDoCommand directly.
		persHelper.doDiscover(doCommand);
		persistedTree = doCommand.getResultData();
		discover = persistedTree.getChild(zigbeeCmd.getName());
		if (isGetLatest(devDoCommand)) {
			RCIDeviceDoCommand physDoCommand;

			physDoCommand = deviceDoCommand(devDoCommand, zigbeeCmd);
			if (physDoCommand != null && !physDoCommand.hasErrors()) {
				// device_id and pan_id are put on the device reply before persisting, because
				// deviceDoCommand builds it without them.
				copyGatewayAttributes(devDoCommand, physDoCommand);
				persHelper.persistDiscover(physDoCommand);

				// Get the latest:
				persHelper.doDiscover(devDoCommand);
			} else {
				// No adapter gets the not-available warning; a reply with errors gets the generic
				// error followed by each of the device's errors.
				if (physDoCommand == null)
					addGatewayNotAvailableWarning(discover);
				else
					addErrorServicingRequest(discover, physDoCommand);

				devDoCommand.getResultData().addChild(discover);
			}
		} else {
			devDoCommand.getResultData().addChild(discover);
		}
	}




	/**
	 * Example: a cached result with two children and no get_latest gives matches 2 and is returned
	 * with no device traffic; with zero children the device is asked even without get_latest.
	 */
	public void doQueryState(RCIDeviceDoCommand devDoCommand, KvpNode zigbeeCmd) {
		RCIDeviceDoCommand doCommand = dupDoCommand(devDoCommand, zigbeeCmd, true);
		ZigbeePersistencyHelper persHelper = new ZigbeePersistencyHelper();
		KvpNode persistedTree;
		KvpNode queryState;
		int matches = 0;
		
		persHelper.doQueryState(doCommand, zigbeeCmd);
		persistedTree = doCommand.getResultData();
		queryState = persistedTree.getChild(zigbeeCmd.getName());
		matches = queryState.getChildCount();

		if (isGetLatest(devDoCommand) || matches == 0) {
			RCIDeviceDoCommand physDoCommand;

			physDoCommand = deviceDoCommand(devDoCommand, zigbeeCmd);
			if (physDoCommand != null && !physDoCommand.hasErrors()) {
				copyGatewayAttributes(devDoCommand, physDoCommand);
				persHelper.persistQueryState(physDoCommand, zigbeeCmd);

				// Get the latest:
				persHelper.doQueryState(devDoCommand, zigbeeCmd);
			} else {
				if (physDoCommand == null)
					addGatewayNotAvailableWarning(queryState);
				else
					addErrorServicingRequest(queryState, physDoCommand);

				devDoCommand.getResultData().addChild(queryState);
			}
		} else {
			// Return the cached result
			devDoCommand.getResultData().addChild(queryState);
		}
	}


	/**
	 * Same cache-then-device flow as doQueryState, against the persisted settings.
	 */
	public void doQuerySetting(RCIDeviceDoCommand devDoCommand, KvpNode zigbeeCmd) {
		RCIDeviceDoCommand doCommand = dupDoCommand(devDoCommand, zigbeeCmd, true);
		ZigbeePersistencyHelper persHelper = new ZigbeePersistencyHelper();
		KvpNode persistedTree;
		KvpNode querySetting;
		int matches = 0;
		
		persHelper.doQuerySetting(doCommand, zigbeeCmd);
		persistedTree = doCommand.getResultData();
		querySetting = persistedTree.getChild(zigbeeCmd.getName());
		matches = querySetting.getChildCount();

		if (isGetLatest(devDoCommand) || matches == 0) {
			RCIDeviceDoCommand physDoCommand;

			physDoCommand = deviceDoCommand(devDoCommand, zigbeeCmd);
			if (physDoCommand != null && !physDoCommand.hasErrors()) {
				copyGatewayAttributes(devDoCommand, physDoCommand);
				persHelper.persistQuerySetting(physDoCommand, zigbeeCmd);

				// Get the latest:
				persHelper.doQuerySetting(devDoCommand, zigbeeCmd);
			} else {
				if (physDoCommand == null)
					addGatewayNotAvailableWarning(querySetting);
				else
					addErrorServicingRequest(querySetting, physDoCommand);

				devDoCommand.getResultData().addChild(querySetting);
			}
		} else {
			// Return the cached result
			devDoCommand.getResultData().addChild(querySetting);
		}
	}


	/**
	 * Same cache-then-device flow as doQueryState, for descriptors.
	 */
	public void doGetDescriptor(RCIDeviceDoCommand devDoCommand, KvpNode zigbeeCmd) {
		RCIDeviceDoCommand doCommand = dupDoCommand(devDoCommand, zigbeeCmd, true);
		ZigbeePersistencyHelper persHelper = new ZigbeePersistencyHelper();
		KvpNode persistedTree;
		KvpNode getDescriptor;
		int matches = 0;
		
		persHelper.doGetDescriptors(doCommand, zigbeeCmd);
		persistedTree = doCommand.getResultData();
		getDescriptor = persistedTree.getChild(zigbeeCmd.getName());
		matches = getDescriptor.getChildCount();
		if (isGetLatest(devDoCommand) || matches == 0) {
			RCIDeviceDoCommand physDoCommand;
			
			physDoCommand = deviceDoCommand(devDoCommand, zigbeeCmd);
			if (physDoCommand != null && !physDoCommand.hasErrors()) {
				copyGatewayAttributes(devDoCommand, physDoCommand);
				persHelper.persistGetDescriptors(physDoCommand, zigbeeCmd);
				
				// Get the latest:
				persHelper.doGetDescriptors(devDoCommand, zigbeeCmd);
			} else {
				if (physDoCommand == null)
					addGatewayNotAvailableWarning(getDescriptor);
				else
					addErrorServicingRequest(getDescriptor, physDoCommand);
				
				devDoCommand.getResultData().addChild(getDescriptor);
			}
		} else {
			// Return the cached result
			devDoCommand.getResultData().addChild(getDescriptor);
		}
	}



	/**
	 * Same cache-then-device flow as doQueryState, for bindings.
	 */
	public void doGetBinding(RCIDeviceDoCommand devDoCommand, KvpNode zigbeeCmd) {
		RCIDeviceDoCommand doCommand = dupDoCommand(devDoCommand, zigbeeCmd, true);
		ZigbeePersistencyHelper persHelper = new ZigbeePersistencyHelper();
		KvpNode persistedTree;
		KvpNode getBinding;
		int matches = 0;
		
		persHelper.doGetBindings(doCommand, zigbeeCmd);
		persistedTree = doCommand.getResultData();
		getBinding = persistedTree.getChild(zigbeeCmd.getName());
		matches = getBinding.getChildCount();
		if (isGetLatest(devDoCommand) || matches == 0) {
			RCIDeviceDoCommand physDoCommand;
			
			physDoCommand = deviceDoCommand(devDoCommand, zigbeeCmd);
			if (physDoCommand != null && !physDoCommand.hasErrors()) {
				copyGatewayAttributes(devDoCommand, physDoCommand);
				persHelper.persistGetBindings(physDoCommand, zigbeeCmd);
				
				// Get the latest:
				persHelper.doGetBindings(devDoCommand, zigbeeCmd);
			} else {
				if (physDoCommand == null)
					addGatewayNotAvailableWarning(getBinding);
				else
					addErrorServicingRequest(getBinding, physDoCommand);
				
				devDoCommand.getResultData().addChild(getBinding);
			}
		} else {
			// Return the cached result
			devDoCommand.getResultData().addChild(getBinding);
		}
	}


	/**
	 * Always relays to the device. On success the reply is persisted and its node returned; if the
	 * device reported errors, its own node is returned unpersisted; with no adapter a node holding
	 * only the command's addr and the warning is wrapped in a new RCIDeviceDoCommand so the final
	 * addChild reads it the same way.
	 */
	public void doSetSetting(RCIDeviceDoCommand devDoCommand, KvpNode zigbeeCmd) {
		RCIDeviceDoCommand physDoCommand;
		
		physDoCommand = deviceDoCommand(devDoCommand, zigbeeCmd);
		// Send back the results to the device
		if (physDoCommand != null && !physDoCommand.hasErrors()) {
			copyGatewayAttributes(devDoCommand, physDoCommand);
			new ZigbeePersistencyHelper().persistSetSetting(physDoCommand, zigbeeCmd);
		} else {
			// Send back a warning saying the gateway is not connected
			KvpNode setSetting;

			if (physDoCommand == null) {
				setSetting = new KvpNode(zigbeeCmd.getName());
				setSetting.setAttribute("addr", zigbeeCmd.getAttribute("addr"));
				addGatewayNotAvailableWarning(setSetting);
				physDoCommand = new RCIDeviceDoCommand(zigbeeCmd);
				physDoCommand.getResultData().addChild(setSetting);
			} 
		}
		// Whichever command remains, its result child named after the ZigBee command is what the
		// caller receives.
		devDoCommand.getResultData().addChild(
			physDoCommand.getResultData().getChild(zigbeeCmd.getName()));
	}

	/**
	 * Same relay pattern as doSetSetting, except that the persisted data is taken from
	 * devDoCommand rather than the device reply.
	 */
	public void doSetDescriptor(RCIDeviceDoCommand devDoCommand, KvpNode zigbeeCmd) {
		RCIDeviceDoCommand physDoCommand;
		
		physDoCommand = deviceDoCommand(devDoCommand, zigbeeCmd);
		// Send back the results to the device
		if (physDoCommand != null && !physDoCommand.hasErrors()) {
			copyGatewayAttributes(devDoCommand, physDoCommand);
			new ZigbeePersistencyHelper().persistSetDescriptor(devDoCommand, zigbeeCmd);
		} else {
			KvpNode setDescriptor;

			if (physDoCommand == null) {
				setDescriptor = new KvpNode(zigbeeCmd.getName());
				setDescriptor.setAttribute("addr", zigbeeCmd.getAttribute("addr"));
				addGatewayNotAvailableWarning(setDescriptor);
				physDoCommand = new RCIDeviceDoCommand(zigbeeCmd);
				physDoCommand.getResultData().addChild(setDescriptor);
			} 
		}
		devDoCommand.getResultData().addChild(
			physDoCommand.getResultData().getChild(zigbeeCmd.getName()));
	}



	/**
	 * Removal touches only the persisted data; no command reaches the device.
	 */
	public void doRemoveNode(RCIDeviceDoCommand devDoCommand, KvpNode zigbeeCmd) {
		new ZigbeePersistencyHelper().removeNode(devDoCommand, zigbeeCmd);
	}

	/**
	 * A reply node named after the command is passed through as is, even with errors; without one,
	 * an empty node gets the generic error plus the device's errors. With no adapter the node gets
	 * the warning and then only the generic error, since a null command contributes no errors.
	 */
	public void doUnknownCommand(RCIDeviceDoCommand devDoCommand, KvpNode zigbeeCmd) {
		RCIDeviceDoCommand physDoCommand;
		
		physDoCommand = deviceDoCommand(devDoCommand, zigbeeCmd);
		// Send back the results to the device
		if (physDoCommand != null) {
			KvpNode unknown = physDoCommand.getResultData().getChild(zigbeeCmd.getName());
			if (unknown != null)
				devDoCommand.getResultData().addChild(unknown);
			else {
				unknown = new KvpNode(zigbeeCmd.getName());
				addErrorServicingRequest(unknown, physDoCommand);
				devDoCommand.getResultData().addChild(unknown);
			}
		} else {
			// Send back a warning saying the gateway is not connected
			KvpNode unknown;
			unknown = new KvpNode(zigbeeCmd.getName());
			addGatewayNotAvailableWarning(unknown);
			addErrorServicingRequest(unknown, physDoCommand);
			devDoCommand.getResultData().addChild(unknown);
		}
	}

	/**
	 * Reads the result this set produced for the same addr from devDoCommand's result data, hence
	 * the call must follow servicing. Only an error-free result whose command contains
	 * radio/pan_id triggers the gateway handling.
	 */
	public void handleSpecialCaseSet(RCIDeviceDoCommand devDoCommand, KvpNode zigbeeSetCmd) {
		MeshNodeAddress sourceNode = new MeshNodeAddress(zigbeeSetCmd.getAttribute("addr"));
		KvpNode setResult = findResult(devDoCommand.getResultData(), zigbeeSetCmd.getName(),
			sourceNode);
		KvpNode specialCaseNode;

		if (setResult != null && !setResult.hasErrors()) {
			specialCaseNode = commandContains(zigbeeSetCmd, "radio", "pan_id");
			if (specialCaseNode != null)
				handleChangedRadioPanId(devDoCommand, sourceNode, specialCaseNode);
		}
	}

	/**
	 * Acts only when the set targeted the gateway's own radio; after a successful gateway update a
	 * get_latest zigbee_state query is issued, and any failure from it is ignored.
	 */
	private void handleChangedRadioPanId(RCIDeviceDoCommand devDoCommand, MeshNodeAddress sourceNode,
											KvpNode panId) {
		String newPanId = panId.getStringValue();
		SoftDeviceProperties props;
		String deviceId;

		deviceId = (String)devDoCommand.getAttributes().get("device_id");
		props = SoftDeviceManager.getInstance().getProperties(deviceId);

		if (isGatewayRadio(props, sourceNode)) {
			if (new ZigbeePersistencyHelper().updateGateway(devDoCommand, newPanId)) {
				try {
					kludgeFreshZigbeeState(deviceId);
				} catch (Exception e) {
				}
			}
		}
		
	}

	/**
	 * Compares the stored zigbeeGatewayAddr with the node address; any exception, such as null
	 * props, counts as not the gateway.
	 */
	private boolean isGatewayRadio(SoftDeviceProperties props, MeshNodeAddress sourceNode) {
		boolean bIsGw = false;
		try {
			String gwAddr = props.getProperty(SoftDeviceProperties.ZIGBEE_GW_ADDR);
			bIsGw = gwAddr.equals(sourceNode.getAddress());
		} catch (Exception e) {
			bIsGw = false;
		}
		return bIsGw;
	}

	// Relays a do command to the physical device through its adapter; returns null
	// when no adapter is available.
	private RCIDeviceDoCommand deviceDoCommand(RCIDeviceDoCommand devDoCommand, KvpNode zigbeeCmd) {
		String deviceId;
		RCIDeviceDoCommand physDoCommand = null;

		deviceId = (String)devDoCommand.getAttributes().get("device_id");
		refreshDeviceAdapter(deviceId);
		if (deviceAdapter != null) {
			// The relayed copy carries no device_id or pan_id; callers add them after a successful
			// reply.
			physDoCommand = dupDoCommand(devDoCommand, zigbeeCmd, false);

			// The adapter fills physDoCommand's results and errors in place.
			deviceAdapter.doCommand(physDoCommand);
		}
		return physDoCommand;
	}

	/**
	 * The generic error always comes first, then each error from doCommand; a null doCommand adds
	 * only the generic error.
	 */
	private void addErrorServicingRequest(KvpNode node, RCIDeviceDoCommand doCommand) {
		node.addError(getErrorServicingRequest());
		if (doCommand != null) {
			Collection errorList = doCommand.getErrors();
			Iterator errIter = errorList.iterator();
			while (errIter.hasNext()) {
				node.addError((RciCommandError)errIter.next());
			}
		}
	}

	private RciCommandError getErrorServicingRequest() {
		return new RciCommandError("", 300, RciCommandError.ERROR, "Problems were encountered servicing this request:");
	}

	private void addGatewayNotAvailableWarning(KvpNode node) {
		node.addError(getGatewayNotAvailableWarning());
	}

	private RciCommandError getGatewayNotAvailableWarning() {
		return new RciCommandError("", 303, RciCommandError.WARNING, "The gateway device is not able to service a request" +
			" at this time.");
	}

	/**
	 * The flag is cleared before the lookup, so a DeviceNotConnectedException leaves deviceAdapter
	 * null and every later relay from this instance returns null without retrying.
	 */
	private void refreshDeviceAdapter(String deviceId) {
		if (deviceAdapter == null && refreshDeviceAdapter) {
			// Don't get the adapter again, no matter how many times we're called.
			refreshDeviceAdapter = false;
			try {
				deviceAdapter =
					PhysicalDeviceAdapterManager.getInstance().getPhysicalDeviceAdapter(deviceId);
			} catch (DeviceNotConnectedException e) {
				deviceAdapter = null;
			}
		}
	}

	/**
	 * Only an action attribute exactly equal to get_latest forces a device request.
	 */
	private boolean isGetLatest(RCIDeviceDoCommand doCommand) {
		String sAction = (String)doCommand.getAttributes().get("action");
		return (sAction != null && "get_latest".equals(sAction));
	}

	/**
	 * Returns the first child named commandName whose addr equals the given address, or null; a
	 * child whose comparison throws is skipped.
	 */
	private KvpNode findResult(KvpNode results, String commandName,
			MeshNodeAddress meshNodeAddress) {
		ArrayList resultList = new ArrayList();
		Iterator iter;
		KvpNode setResult = null;
	
		results.getChildren(commandName, resultList);
		iter = resultList.iterator();
		while (iter.hasNext()) {
			KvpNode result = (KvpNode)iter.next();
	
			try {
				if (result.getAttribute("addr").equals(meshNodeAddress.getAddress())) {
					setResult = result;
					break;
				}
			} catch (Exception e) {
				continue;
			}
		}
		return setResult;
	}

	/**
	 * Wraps zigbeeCmd as the only child of a new do_command node targeted at zigbee. Cache reads
	 * pass true; device relays pass false.
	 */
	private RCIDeviceDoCommand dupDoCommand(RCIDeviceDoCommand devDoCommand, KvpNode zigbeeCmd, boolean
			alsoCopyAttrs) {
		KvpNode doCommand = new KvpNode("do_command");

		doCommand.setAttribute("target", "zigbee");
		doCommand.addChild(zigbeeCmd);

		RCIDeviceDoCommand physDoCommand = new RCIDeviceDoCommand(doCommand);
		if (alsoCopyAttrs)
			copyGatewayAttributes(devDoCommand, physDoCommand);

		return physDoCommand;
	}

	/**
	 * Copies device_id and pan_id as they are, including null when the source lacks them.
	 */
	private void copyGatewayAttributes(RCIDeviceDoCommand cmdFrom, RCIDeviceDoCommand target) {
		HashMap attrs = cmdFrom.getAttributes();

		target.addAttribute("device_id", (String)attrs.get("device_id"));
		target.addAttribute("pan_id", (String)attrs.get("pan_id"));
	}


	// Determine if the zigbeeCommand tree contains 'childName', which itself
	// contains 'grandchildName'.  Return the grandchild if it exists.
	private KvpNode commandContains(KvpNode zigbeeCommand, String childName, String grandchildName) {
		KvpNode grandchild = null;

		// A missing level raises inside the chained getChild calls; the catch turns that into a
		// null result.
		try {
			grandchild = zigbeeCommand.getChild(childName).getChild(grandchildName);
		} catch (Exception e) {
		}
		return grandchild;
	}

	/**
	 * Sends a query_state for zigbee_state with action get_latest to the SoftDevice; failures are
	 * printed and not rethrown.
	 */
	private void kludgeFreshZigbeeState(String deviceId) {
		KvpNode queryState = new KvpNode("query_state");
		RCIDeviceQueryStateCommand queryCommand;

		queryState.addChild(new KvpNode("zigbee_state"));
		queryCommand = new RCIDeviceQueryStateCommand(queryState);
		queryCommand.addAttribute("action", "get_latest");
		
		try {
			SoftDevice softDevice = SoftDeviceManager.getInstance().getSoftDevice(deviceId);
			softDevice.doCommand(queryCommand);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Holds the addr string as given; findResult and isGatewayRadio compare it by plain string
	 * equality.
	 */
	private class MeshNodeAddress {
		protected String address = null;
	
		public MeshNodeAddress(String address) {
			this.address = address;
		}
	
		public String getAddress() {
			return address;
		}
	}

}
