/*
 * Implements every IHandlerPacket callback with an empty body, so a subclass overrides only the
 * session events it needs and the rest are silently ignored.
 */
package com.zalrelix.comm;

public class PacketHandlerAdapter implements IHandlerPacket {

   @Override
   public void receivePacket(ISessionSimple session, IPacketIn packet) throws Exception {
   }

   @Override
   public void createSession(ISessionSimple session) throws Exception{   }

   @Override
   public void openSession(ISessionSimple session) throws Exception{      }

   @Override
   public void closeSession(ISessionSimple session) throws Exception{    }

   @Override
   public void caughtException(ISessionSimple session, Throwable cause) throws Exception{
   }

}
