package unnamed;

/**
 * Response from calling a queue* function on the BtleGattStateMachine.
 * It either successfully queues the command with {@link #QUEUE_COMMAND_OK}
 * or fails with either {@link #QUEUE_DISABLED} or {@link #CHAR_NOT_FOUND}
 */
public enum QueueResult
{
    QUEUE_DISABLED,
    QUEUE_COMMAND_OK,
    CHAR_NOT_FOUND
    ;

    /**
     * Only QUEUE_COMMAND_OK counts as success; both failure values return false.
     */
    public boolean isOk()
    {
        return this == QUEUE_COMMAND_OK;
    }

    public boolean isSuccess()
    {
        return isOk();
    }
}
