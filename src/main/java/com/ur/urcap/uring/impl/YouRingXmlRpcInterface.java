package com.ur.urcap.uring.impl;

/**
 * Names of the server-side functions called on the local YouRing server.
 */
public class YouRingXmlRpcInterface extends XmlRpcWrapper{
	
	

	public YouRingXmlRpcInterface(String serverAddress, String serverPort) {
		super(serverAddress, serverPort);
		
	}
	
	public boolean getIsBlueButtonPressed (){
		boolean isPressed = false;
		
		try{
			// Only a reply of exactly 1 counts as pressed. A failed call returns -1 and any
			// exception reads as not pressed too.
			isPressed = (super.intReturnMethod("get_blue_btn_pressed")==1);
		} catch (Exception e){
			isPressed = false;
		}
		
		return isPressed;
	}
	
	// switches teach mode on
	public void setTeachModeOn(){
		super.voidReturnMethod("set_teach_mode_on");
	}
	
	// switches teach mode off
	public void setTeachModeOff(){
		super.voidReturnMethod("set_teach_mode_off");
	}
	
	
}
