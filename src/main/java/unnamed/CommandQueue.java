package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

// ================================================================================
/**
 * Used to enqueue commands/requests to send to a remote device and retry them if
 * they aren't confirmed.
 */
// ================================================================================
public final class CommandQueue
{
	// ============================================================================
	/**
	 * State of the queue: the current command, the queued commands and the keys
	 * already tried in the current round.
	 */
	// ============================================================================
	static final class QueueState
	{
		/**
		 * Set only by selectNext; confirm records a response only if its key and name match the
		 * command held here.
		 */
		Command current;
		final List<Command> pending = new ArrayList<Command>();
		final List<Command> deferred = new ArrayList<Command>();
		/**
		 * Holds keys, not commands. Once one command with a key has been tried this round, every
		 * queued command with that key is skipped until the round restarts.
		 */
		final Set<Object> finished = new HashSet<Object>();
		boolean stopped = false;
	}

	// ============================================================================
	/**
	 * Commands (requests) enqueued and sent to a remote device. Note that the way
	 * duplicate commands are removed means the {@link #equals(Object)} method
	 * should not be overridden.
	 */
	// ============================================================================
	static abstract public class Command
	{
		/**
		 * Key and name must be non-null: enqueue, removeAllFor and confirm call key.equals and
		 * name.equals, and toString calls name.toString.
		 */
		final Object key;
		final Object name;
		final Object extra;
		/**
		 * The wait after SENT_OK is measured from just before getStatusCode is called, so the send
		 * time counts toward this timeout.
		 */
		final int timeoutMs;
		final int maxAttempts;

		private int attemptCount;
		Boolean response;
		Object responseData;

		protected Command(Object key, Object name, Object extra, int timeoutMs, int maxAttempts)
		{
			this.key = key;
			this.name = name;
			this.timeoutMs = timeoutMs;
			this.maxAttempts = maxAttempts;
			this.extra = extra;
		}

		// Sends the command and returns one of the SendStatus values.
		abstract public int getStatusCode();

		/**
		 * Called once after every send, whatever its status, so the first send returns 1. With
		 * maxAttempts of 1 or less, the first unconfirmed send gives up.
		 */
		synchronized public int nextAttempt()
		{
			return ++this.attemptCount;
		}

		// Always return the name in toString.
		@Override
		public String toString()
		{
			return this.name.toString();
		}

		// Commands compare by identity.
		@Override
		final public boolean equals(Object o)
		{
			// Identity equality lets the worker's remove(cmd) remove exactly this instance.
			// Duplicates are found in enqueue by key, name and extra instead.
			return super.equals(o);
		}

		@Override
		final public int hashCode()
		{
			return super.hashCode();
		}

		// Can be overridden to provide a custom implementation of what to do when
		// the command is given up on (too many attempts).
		protected void onGiveUp()
		{
		}

		protected void onResponse(Object data)
		{
		}

		final synchronized Boolean getResponse()
		{
			return this.response;
		}

		/**
		 * Called from confirm on the caller's thread while the worker polls getResponse; both are
		 * synchronized on the command.
		 */
		final synchronized void setResponse(boolean value, Object data)
		{
			this.response = value;
			this.responseData = data;
		}
	}

	// ============================================================================
	/**
	 * Status (response(s)) when sending a command to a remote device.
	 */
	// ============================================================================
	public static final class SendStatus
	{
		/**
		 * The command was successfully sent to the remote device. More attempts will
		 * be made until the device confirms it received the command.
		 */
		public static final int SENT_OK = 1;

		/**
		 * The command couldn't be sent; it will be tried again.
		 */
		public static final int SEND_FAIL = 2;

		/**
		 * The command couldn't be sent and will not be tried again.
		 */
		public static final int SEND_FAIL_DONE = 3;

		/**
		 * The command was successfully sent but does not have a remote command confirmation.
		 */
		public static final int SENT_OK_DONE = 4;

		/**
		 * values() hands out a copy so callers cannot change this shared array.
		 */
		private static final int[] ALL_STATUSES =
		{
			SENT_OK, SEND_FAIL, SEND_FAIL_DONE, SENT_OK_DONE
		};

		public static int[] values()
		{
			return ALL_STATUSES.clone();
		}
	}

	// ============================================================================
	/**
	 * Used to enqueue commands/requests to send to a remote device and retry them if
	 * they aren't confirmed.
	 */
	// ============================================================================
	final private QueueState _state = new QueueState();
	final private Logger _log;
	final private Thread _worker = new Thread()
	{
		@Override
		public final void run()
		{
			while (!isStopped())
			{
				final Command cmd = selectNext();

				if (cmd == null)
				{
					// Sleeps up to one second. enqueue, confirm and stop interrupt it to wake the
					// worker early.
					pause();
					continue;
				}

				_log.verbose("==== Sending", cmd);
				// Taken before the send so the whole attempt counts against timeoutMs.
				final long startedTickMs = Duration.monotonicMillis();
				final int status = cmd.getStatusCode();
				final int attempts = cmd.nextAttempt();
				final boolean giveUp = attempts >= cmd.maxAttempts;

				switch (status)
				{
				case SendStatus.SENT_OK:
				{
					_log.verbose("SENT_OK attempts=" + attempts);

					// Wait for confirmation from the remote device or a timeout.
					while ((cmd.getResponse() == null) && !Duration.hasElapsed(startedTickMs, cmd.timeoutMs))
						pause();

					// The wait above wakes at least once a second, or earlier when confirm
					// interrupts, so it can run up to about a second past timeoutMs.
					final String elapsed = Duration.millisSince(startedTickMs) + "ms";
					final Boolean promise = cmd.getResponse();

					if ((promise != null) && promise.booleanValue())
					{
						_log.info("SENT_OK RSP_OK", elapsed);
						// Runs on the worker thread without holding the _state lock.
						cmd.onResponse(cmd.responseData);

						synchronized (_state)
						{
							_state.pending.remove(cmd);
							_state.deferred.remove(cmd);
						}
					}
					else
					{
						if (promise != null)
						{
							_log.warn("SENT_OK RSP_FAIL", elapsed, (giveUp) ? "NO_MORE_ATTEMPTS" : "TRY_AGAIN");
						}
						else
						{
							_log.warn("SENT_OK TIMEOUT", elapsed, (giveUp) ? "NO_MORE_ATTEMPTS" : "TRY_AGAIN");
						}

						synchronized (_state)
						{
							// Marking the key moves this round on to other keys; the failed
							// command is tried again only after every other key has had a turn.
							_state.finished.add(cmd.key);

							if (giveUp)
							{
								cmd.onGiveUp();
								_state.pending.remove(cmd);
								_state.deferred.remove(cmd);
							}
							else
							{
								// Cleared so the next attempt's wait does not see this attempt's
								// failure. Done under the _state lock, not the command's own lock.
								cmd.response = null;
								cmd.responseData = null;
							}
						}
					}

					break;
				}
				case SendStatus.SEND_FAIL:
				{
					_log.warn("SEND_FAIL", (giveUp) ? "NO_MORE_ATTEMPTS" : "TRY_AGAIN");

					synchronized (_state)
					{
						// As on the SENT_OK path, onGiveUp is called when giving up here.
						_state.finished.add(cmd.key);

						if (giveUp)
						{
							cmd.onGiveUp();
							_state.pending.remove(cmd);
							_state.deferred.remove(cmd);
						}
					}

					break;
				}
				case SendStatus.SEND_FAIL_DONE:
				{
					_log.warn("SEND_FAIL_DONE");

					synchronized (_state)
					{
						_state.finished.add(cmd.key);
						_state.pending.remove(cmd);
						_state.deferred.remove(cmd);
					}

					break;
				}
				case SendStatus.SENT_OK_DONE:
				{
					_log.info("SENT_OK_DONE");

					synchronized (_state)
					{
						// The key is not marked finished, so another command with the same key can
						// be selected straight away.
						_state.pending.remove(cmd);
						_state.deferred.remove(cmd);
					}

					break;
				}
				// The command stays queued and its key is not marked, so the next pass selects it
				// again without pausing.
				default:
					// Unknown status; move on to the next command.
				}
			}
		}

		private final void pause()
		{
			try
			{
				// interrupted() clears the flag. An interrupt that arrived before the pause skips
				// this one sleep only.
				if (!interrupted())
				{
					Thread.sleep(1000);
				}
			}
			catch (InterruptedException ex)
			{
				// Just interrupt the pause.
			}
		}
	};

	/**
	 * Constructs an instance of this class.
	 * 
	 * @param serialNumber
	 */
	public CommandQueue(String serialNumber)
	{
		this._log = new Logger("CmdQueue-" + serialNumber);
	}

	/**
	 * Gets the current command (before confirmation).
	 * 
	 * @return
	 */
	final public Command getCurrentCommand()
	{
		synchronized (_state)
		{
			return _state.current;
		}
	}

	/**
	 * Selects the next command in the queue, giving priority to pending items over deferred items. If all commands have been
	 * seen and no new ones have been enqueued then the list of finished items is cleared and the pending list is scanned
	 * again until a new command is found (commands at the head of the list have the highest priority).
	 */
	private Command selectNext()
	{
		synchronized (_state)
		{
			// With both lists empty, current becomes null and finished is left as it is.
			if (_state.pending.isEmpty() && _state.deferred.isEmpty())
			{
				_state.current = null;
			}
			else
			{
				// First look for a pending item that hasn't been executed this round.
				for (Command pending : _state.pending)
				{
					if (!_state.finished.contains(pending.key))
					{
						_state.current = pending;
						return _state.current;
					}
				}

				// Then look for a deferred item that hasn't been executed this round.
				for (Command deferred : _state.deferred)
				{
					if (!_state.finished.contains(deferred.key))
					{
						_state.current = deferred;
						return _state.current;
					}
				}

				// Start over from the beginning if this round didn't find any new items.
				_state.finished.clear();
				// After the clear, the lists are non-empty and finished is empty, so this call
				// returns from its first loop. The lock is reentrant, so re-entering it is
				// allowed.
				_state.current = this.selectNext();
			}

			return _state.current;
		}
	}

	/**
	 * Checks if this thread has been requested to shutdown.
	 * 
	 * @return true if the thread has been requested to shutdown
	 */
	private boolean isStopped()
	{
		synchronized (_state)
		{
			return _state.stopped;
		}
	}

	/**
	 * Enqueues a command to be sent to the remote device and retried until it is confirmed.
	 * 
	 * @param command
	 */
	public final void enqueue(Command command)
	{
		synchronized (_state)
		{
			List<Command> commands = _state.pending;

			// Remove any existing duplicate. Give priority to the newest one.
			final int index;

			// The duplicate search runs only when extra is non-null; a command with a null extra
			// is always appended.
			if (command.extra != null)
			{
				int dupIndex = -1;

				for (int i = 0; i < commands.size(); i++)
				{
					// ====================================================
					// Determine if this is a duplicate request based on if
					// the current request and queued request contain the
					// same object keys and extra object details.
					// ====================================================
					final Command cmd = commands.get(i);
					assert cmd != null;

					boolean isDuplicate;

					if (command == null)
						isDuplicate = false;
					else if (cmd.equals(command))
						isDuplicate = true;
					else if (!cmd.key.equals(command.key))
						isDuplicate = false;
					else if (!cmd.name.equals(command.name))
						isDuplicate = false;
					else if (cmd.extra != null ? !cmd.extra.equals(command.extra) : command.extra != null)
						isDuplicate = false;
					else
						isDuplicate = true;

					if (isDuplicate == true)
					{
						dupIndex = i;
						break;
					}
				}

				index = dupIndex;
			}
			else
			{
				index = -1;
			}

			// Only the first match is replaced. The new command takes that position, so its
			// priority is kept.
			if (index >= 0)
			{
				commands.remove(index);
			}

			// Put the command in place of the duplicate or at the end of the queue.
			if (index >= 0)
			{
				commands.add(index, command);
			}
			else
			{
				commands.add(command);
			}
		}

		// Wakes the worker from a pause, or from the confirmation wait, which then checks again.
		_worker.interrupt();
	}

	/**
	 * Removes all commands enqueued for a specific key.
	 * 
	 * @param key
	 * @return
	 */
	public final int removeAllFor(Object key)
	{
		// Leaves current and finished alone, so a command already being sent finishes that
		// attempt. A null key matches nothing. Returns the count across both lists.
		synchronized (_state)
		{
			int removeCount = 0;

			{
				final Iterator<Command> iterator = _state.pending.iterator();

				while (iterator.hasNext())
				{
					Command cmd = iterator.next();
					assert cmd != null;

					if (cmd.key.equals(key))
					{
						iterator.remove();
						removeCount++;
					}
				}
			}

			{
				final Iterator<Command> iterator = _state.deferred.iterator();

				while (iterator.hasNext())
				{
					Command cmd = iterator.next();
					assert cmd != null;

					if (cmd.key.equals(key))
					{
						iterator.remove();
						removeCount++;
					}
				}
			}

			return removeCount;
		}
	}

	/**
	 * Records the remote device's response to the current command.
	 * 
	 * @param key
	 * @param name
	 * @param success
	 * @return
	 */
	public final Command confirm(Object key, Object name, boolean success)
	{
		return confirm(key, name, success, null);
	}

	/**
	 * Records the remote device's response to the current command.
	 * 
	 * @param key
	 * @param name
	 * @param success
	 * @param data
	 * @return the confirmed command, or null if it isn't the current one
	 */
	public final Command confirm(Object key, Object name, boolean success, Object data)
	{
		Command cmd;

		synchronized (_state)
		{
			cmd = _state.current;

			// A confirmation counts only for the command currently selected. A late one for an
			// earlier command is logged and dropped, and null is returned.
			if ((cmd != null) && cmd.key.equals(key) && cmd.name.equals(name))
			{
				_log.verbose("confirmCmd", name, success);
				cmd.setResponse(success, data);
			}
			else
			{
				_log.error("confirmCmd unexpected", name, "expecting", cmd);
				cmd = null;
			}
		}

		// The worker is interrupted even when the confirmation was not matched.
		_worker.interrupt();
		return cmd;
	}

	// ============================================================================
	// Thread methods
	// ============================================================================

	/**
	 * Call this to start the worker thread.
	 */
	final public void start()
	{
		_log.debug("start");
		// A Thread can be started only once; a second start, even after stop, throws
		// IllegalThreadStateException.
		_worker.start();
	}

	/**
	 * Call this to signal to the worker thread that it should stop.
	 */
	final public void stop()
	{
		_log.debug("stop");

		synchronized (_state)
		{
			// The worker checks this flag only at the top of its loop, so a command in progress
			// finishes its current step first.
			_state.stopped = true;
			_state.pending.clear();
			_state.deferred.clear();
		}

		_worker.interrupt();
	}
}
