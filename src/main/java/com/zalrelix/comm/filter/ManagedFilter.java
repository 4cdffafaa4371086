/*
 * A wrapper that shares one IoFilter across several filter chains. It calls the delegate's init
 * when the filter is added to its first chain and destroy when it is removed from its last. Every
 * event and every other lifecycle callback goes straight to the delegate.
 */
package com.zalrelix.comm.filter;

import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IdleStatus;

public class ManagedFilter implements IoFilter {
   private final IoFilter delegate;

   /**
    * Number of chains the filter is currently in; it is changed only inside the synchronized add
    * and remove hooks.
    */
   private int refCount = 0;

   public ManagedFilter(IoFilter delegate) {
      this.delegate = delegate;
   }

   @Override
   public void init() throws Exception {}

   @Override
   public void destroy() throws Exception {}

   @Override
   public synchronized void onPreAdd(IoFilterChain chain, String name, NextFilter nextFilter) throws Exception {
      // The delegate is initialised before its own onPreAdd runs, so it is ready when the first
      // chain attaches it.
      if (0 == refCount) {
         delegate.init();
      }
      refCount++;
      delegate.onPreAdd(chain, name, nextFilter);
   }

   @Override
   public synchronized void onPostRemove(IoFilterChain chain, String name, NextFilter nextFilter) throws Exception {
      // The delegate's removal hook runs first, and destroy follows only after the last chain has
      // removed it.
      delegate.onPostRemove(chain, name, nextFilter);
      refCount--;
      if (0 == refCount) {
         delegate.destroy();
      }
   }

   @Override
   public void exceptionCaught(NextFilter nextFilter, IoSession session, Throwable cause) throws Exception {
      delegate.exceptionCaught(nextFilter, session, cause);
   }

   @Override
   public void filterClose(NextFilter nextFilter, IoSession session) throws Exception {
      delegate.filterClose(nextFilter, session);
   }

   @Override
   public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception {
      delegate.filterWrite(nextFilter, session, writeRequest);
   }

   @Override
   public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception {
      delegate.messageReceived(nextFilter, session, message);
   }

   @Override
   public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception {
      delegate.messageSent(nextFilter, session, message);
   }

   @Override
   public void onPostAdd(IoFilterChain chain, String name, NextFilter nextFilter) throws Exception {
      delegate.onPostAdd(chain, name, nextFilter);
   }

   @Override
   public void onPreRemove(IoFilterChain chain, String name, NextFilter nextFilter) throws Exception {
      delegate.onPreRemove(chain, name, nextFilter);
   }

   @Override
   public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception {
      delegate.sessionClosed(nextFilter, session);
   }

   @Override
   public void sessionCreated(NextFilter nextFilter, IoSession session) throws Exception {
      delegate.sessionCreated(nextFilter, session);
   }

   @Override
   public void sessionIdle(NextFilter nextFilter, IoSession session, IdleStatus status) throws Exception {
      delegate.sessionIdle(nextFilter, session, status);
   }

   @Override
   public void sessionOpened(NextFilter nextFilter, IoSession session) throws Exception {
      delegate.sessionOpened(nextFilter, session);
   }
}
