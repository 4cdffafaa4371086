package qnext.client.internal;

import qnext.protocol.ErrorCodes;

/**
 * A server response.
 * If successful, the errorCode is 1 and the error string
 * is null. Otherwise, the errorCode is another value,
 * and the errorString should contain more information.
 *  
 */
public class ServerResponse {
	/**
	 * Zero is only a placeholder, because both constructors overwrite it.
	 */
	private int errorCode = 0; 
	private String errorString = null;
	// if the response contains some extra type specific response data this will contain it
	// will be null otherwise
	private Object serverData = null;
	
	/**
	 * Construct a successful ServerResponse (error code 1).
	 */
	public ServerResponse() {
		// Success is 1 here, not 0.
		this.errorCode = ErrorCodes.OPERATION_COMPLETED;
	}
	
	/**
	 * The constructor.
	 * @param errorCode the error code
	 */
	public ServerResponse(int errorCode) {
		// Any value other than 1 marks a failure. errorString stays null until setErrorString is
		// called.
		this.errorCode = errorCode;
	}
	
    /**
	 * Get the error code.
	 * @return the error code.
	 */
	public int getErrorCode() {
		return errorCode;
	}
	
	/**
	 * Set the error code for this response.
	 * @param errorCode the error code.
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	/**
	 * Get the error string.
	 * @return a string explaining the error.
	 */
	public String getErrorString() {
		return errorString;
	}
	
	/**
	 * Set the error string associated with an error code.
	 * @param errorString a string explaining the error code.
	 */
	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}
	
	/**
	 * Get the server response data
	 */
	public Object getServerData() {
		return this.serverData;
	}
	
	/**
	 * Set the server response data. this will depend on the server response type
	 */
	public void setServerData(Object serverData) {
		this.serverData = serverData;
	}
	
}
