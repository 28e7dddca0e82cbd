/*
 * Keeps one process-wide CommandQueue in a static field and routes every call to it. start must
 * come before the other calls; stop clears the field so that start can run again. Before start or
 * after stop, enqueue drops the command, clearClient returns 0 and findCmdResponse returns null,
 * and each logs an error.
 */
package unnamed;

import unnamed.CommandQueue.Command;

public final class BleCommandQueue
{
    private static final Logger log = new Logger("BTLECmdQueue");

    private static CommandQueue queue;

    private static synchronized void addToQueue(Command cmd)
    {
        if (queue == null) {
            log.error("add queue not started");
            return;
        }

          queue.enqueue(cmd);
    }

    public synchronized static void enqueue(Command cmd)
    {
        addToQueue(cmd);
    }

    public static int clearClient(Object client)
    {
        int ret = 0;

        if (queue == null) {
            log.error("clearClient queue not started");
        } else {
            ret = queue.removeAllFor(client);
        }

        return ret;
    }

    public static Command findCmdResponse(Object client, Object ids, boolean account,
        Object s1)
    {
        if (queue == null) {
            log.error("onCmdRsp not started",client);
            return null;
        }

        return queue.confirm(client, ids, account, s1);
    }

    /**
     * Same lookup, passing null as the fourth argument.
     */
    public static Command findCmdResponse(Object client, Object s0, boolean account)
    {
        return findCmdResponse(client, s0, account, null);
    }

    /**
     * A second start while a queue is running logs an error and keeps the existing queue.
     */
    public static synchronized void start()
    {
        if (queue != null) {
            log.error("start already started");
            return;
        }

        log.debug("start");
        queue = new CommandQueue("BTLECmdQueue");
        queue.start();
    }

    /**
     * Calling stop with no running queue only logs an error.
     */
    public static synchronized void stop()
    {
        if (queue == null) {
            log.error("stop already stopped");
            return;
        }

        log.debug("stop");
        queue.stop();
        queue = null;
    }
}
