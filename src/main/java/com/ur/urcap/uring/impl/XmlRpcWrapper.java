package com.ur.urcap.uring.impl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

// base class for the xml rpc commands

public class XmlRpcWrapper {



	private XmlRpcClientConfigImpl urXmlRpcClientCfg = new XmlRpcClientConfigImpl();
	private XmlRpcClient urXmlRpcClient;
	
	// setup server port an address
	public XmlRpcWrapper(String serverAddress,String serverPort) {

		try {
			
			String serverURL = "http://" + serverAddress + ":" + serverPort;
			urXmlRpcClientCfg.setServerURL(new URL(serverURL));
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}

		urXmlRpcClient = new XmlRpcClient();
		urXmlRpcClient.setConfig(urXmlRpcClientCfg);
	}
	

	// function that calls xml rpc functions
	protected int intReturnMethod(String functionMethod) {

		Object[] params = null;
		Integer retVal = -1;

		// On an XmlRpcException, -1 is returned.
		try {
			// The reply must be an XML-RPC integer, or the cast throws ClassCastException.
			retVal = (Integer) urXmlRpcClient.execute(functionMethod, params);

		} catch (XmlRpcException e) {

			e.printStackTrace();
			System.out.println("Exception: XmlRpcWrapper::intReturnMethod "
					+ e.toString());
		}

		return retVal;

	}

	// function that calls xml rpc functions with parameters for int values as
	// inputs
	protected int intReturnMethod(String functionMethod, int par_1) {

		// par_1 is autoboxed to Integer, so the server receives it as an XML-RPC int.
		Object[] params = new Object[] { par_1 };
		Integer retVal = -1;
		try {
			retVal = (Integer) urXmlRpcClient.execute(functionMethod, params);

		} catch (XmlRpcException e) {

			e.printStackTrace();
			System.out.println("Exception: XmlRpcWrapper::intReturnMethod "
					+ e.toString());
		}

		return retVal;

	}

	// function that calls xml rpc functions with parameters for int values as
	// inputs
	protected int intReturnMethod(String functionMethod, int par_1, int par_2) {

		// Arguments are sent in this order: par_1, then par_2.
		Object[] params = new Object[] { par_1, par_2 };
		Integer retVal = -1;
		try {
			retVal = (Integer) urXmlRpcClient.execute(functionMethod, params);

		} catch (XmlRpcException e) {

			e.printStackTrace();
			System.out.println("Exception: XmlRpcWrapper::intReturnMethod "
					+ e.toString());
		}
		return retVal;

	} 

	// function that calls xml rpc functions
	protected boolean boolReturnMethod(String functionMethod) {
		Object[] params = null;
		Boolean retVal = false;
		try {
			// Returns false when the call fails.
			retVal = (Boolean) urXmlRpcClient.execute(functionMethod, params);
		} catch (XmlRpcException e) {
			e.printStackTrace();
			System.out.println("Exception: XmlRpcWrapper::boolReturnMethod "
					+ e.toString());
		}

		return retVal;

	}

	protected String stringReturnMethod(String functionMethod) {
		Object[] params = null;
		String retVal = null;
		try {
			// Returns null when the call fails.
			retVal = (String) urXmlRpcClient.execute(functionMethod, params);
		} catch (XmlRpcException e) {
			e.printStackTrace();
			System.out.println("Exception: XmlRpcWrapper::stringReturnMethod "
					+ e.toString());
		}

		return retVal;
	}

	protected String[] stringArrayReturnMethod(String functionMethod) {
		Object[] params = null;
		Object[] retVal = null;
		try {
			retVal = (Object[]) urXmlRpcClient.execute(functionMethod, params);
		} catch (XmlRpcException e) {
			e.printStackTrace();
			
			System.out
					.println("Exception: XmlRpcWrapper::stringArrayReturnMethod "
							+ e.toString());
			  
		}

		// Copies into a String[], so every element of the reply must be a String. Returns null when
		// the call fails.
		return (retVal == null) ? null : Arrays.copyOf(retVal, retVal.length, String[].class);

	} 

	// call action functions
	protected void voidReturnMethod(String functionMethod) {
		Object[] params = null;
		Integer retVal = null;
		try {
			// The reply is cast to Integer but not used.
			retVal = (Integer) urXmlRpcClient.execute(functionMethod, params);
		} catch (XmlRpcException e) {
			e.printStackTrace();
			System.out.println("Exception: XmlRpcWrapper::voidReturnMethod "
					+ e.toString());
		}
	}

}
