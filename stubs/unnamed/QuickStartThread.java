package unnamed;

/**
 * Stand-in for the BH quick start: it hands the rider's data to the machine behind
 * EquipmentConnection, which then begins its program.
 */
public class QuickStartThread extends Thread {
    private final EquipmentConnection connection;

    public QuickStartThread(EquipmentConnection connection, String name, int age, boolean male, int heightCm, int maxHeartRate) {
        super(name);
        this.connection = connection;
    }

    @Override
    public void run() {
        connection.beginProgram();
    }
}
