/*
 * Immutable progress event for a transfer: a state plus an iteration count, a running total and an
 * expected total, with a cause only for failures. Each public constructor fixes the state for one
 * moment of a transfer (start with only the expected count, in progress with an iteration count,
 * finished or cancelled from a boolean, failed with a cause) and they all end in the private
 * all-field constructor. isStopped tells whether the state is terminal.
 */
package com.zalrelix.comm;

/**
 * An event representing the status of a transfer.
 */
public final class EventTransferProgress
{
	public static enum State
	{
		Started, InProgress, Cancelling, Cancelled, Finished, Failed;

		/**
		 * Cancelled, Finished and Failed are terminal; Started, InProgress and Cancelling are not,
		 * so a Cancelling event still reports a transfer that has not stopped.
		 */
		public boolean isStopped()
		{
			return this == EventTransferProgress.State.Cancelled || this == EventTransferProgress.State.Finished
					|| this == EventTransferProgress.State.Failed;
		}
	}

	private final State state;
	private final int countIter;
	private final long countTotal;
	private final long countExpected;
	private final Throwable cause;

	public EventTransferProgress(final State state, final int countIter, final long countTotal,
			final long countExpected)
	{
		this(state, countIter, countTotal, countExpected, null);
	}

	/**
	 * The only constructor that stores a cause; of the public constructors, only the Throwable one
	 * passes a non-null cause.
	 */
	private EventTransferProgress(final State state, final int countIter, final long countTotal,
			final long countExpected, final Throwable cause)
	{
		this.state = state;
		this.countIter = countIter;
		this.countTotal = countTotal;
		this.countExpected = countExpected;
		this.cause = cause;
	}

	public EventTransferProgress(final Throwable cause, final long countTotal, final long countExpected)
	{
		this(State.Failed, 0, countTotal, countExpected, cause);
	}

	public EventTransferProgress(final State state, final long countTotal, final long countExpected)
	{
		this(state, 0, countTotal, countExpected);
	}

	public EventTransferProgress(final int countIter, final long countTotal, final long countExpected)
	{
		this(State.InProgress, countIter, countTotal, countExpected);
	}

	/**
	 * 
	 * @return the cause of a failed transfer, or null if none was given.
	 */
	public Throwable getCause()
	{
		return cause;
	}

	/**
	 * Start event: the iteration count and the running total are both 0.
	 */
	public EventTransferProgress(final long countExpected)
	{
		this(State.Started, 0, 0L, countExpected);
	}

	/**
	 * true gives Cancelled and false gives Finished; the iteration count is 0 in both cases, via
	 * the state-and-totals constructor.
	 */
	public EventTransferProgress(final boolean cancelled, final long countTotal, final long countExpected)
	{
		this(cancelled ? State.Cancelled : State.Finished, countTotal, countExpected);
	}

	public State getState()
	{
		return state;
	}

	public int getCountIter()
	{
		return countIter;
	}

	public long getCountTotal()
	{
		return countTotal;
	}

	public long getCountExpected()
	{
		return countExpected;
	}

	public boolean isStopped()
	{
		return state.isStopped();
	}

	@Override
	public String toString()
	{
		return "state=" + state + ", " + "countLast=" + countIter + ", " + "countTotal=" + countTotal + ", "
				+ "countExpected=" + countExpected;
	}
}
