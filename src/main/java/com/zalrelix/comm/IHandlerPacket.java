package com.zalrelix.comm;

/**
 * Handles packet based network events.<br>
 * <p/>
 * Passed to the {@link FactorySession#create(IDecoderPacket, IHandlerPacket, IPropertiesConnection)} method. 
 * Complete packets are produced by the supplied 
 * {@link com.zalrelix.comm.IDecoderPacket} instance.<br>
 * 
 *  <br>
 * <br>
 * Lifecycle Events<br>
 * <ul>
 * <li>1) {@link #createSession(ISessionSimple)}; session created.</li>
 * <li>2) {@link #openSession(ISessionSimple)}; session opened.</li>
 * <li>3) {@link #receivePacket(ISessionSimple, IPacketIn)}; a complete packet was received.</li>
 * <li>4) {@link #closeSession(ISessionSimple)}; session closed.</li>
 * <li>5) {@link #caughtException(ISessionSimple, Throwable)}; handle the corresponding error</li>
 * </ul>
 */
public interface IHandlerPacket
{

	/**
	 * called for each complete packet received on the session.
	 *
	 * @param session
	 */
	 void receivePacket(ISessionSimple session, IPacketIn msg) throws Exception;

	/**
	 * @param session
	 */
	 void createSession(ISessionSimple session) throws Exception;

	 void openSession(ISessionSimple session) throws Exception;

	 void closeSession(ISessionSimple session) throws Exception;

	 void caughtException(ISessionSimple session, Throwable cause) throws Exception;

}
