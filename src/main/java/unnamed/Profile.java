/*
 * Holds one profile row as mapped by ProfileDao; bikeType keeps the raw stored id and getBikeType
 * turns it into a Trainer.BikeType.
 */
package unnamed;

public final class Profile {

    public long id;
    public String name;
    long dateUsed;
    public float wheelCircumference;
    public int bikeWeight;
    public boolean simulationEngineEnabled;

    public int manufacturerId;
    public String manufacturerName;
    boolean manufacturerIdFixed;

    public int modelId;
    public String modelName;
    String modelFilter;
    EquipmentLoader.SensorKind sensorType;
    int bikeType;
    public int strideEffortCoefficient;

    /**
     * New profiles get '' from the pro_name column default, since neither insert in ProfileDao
     * sets a name.
     */
    @Override
    public final String toString() {
        return this.name;
    }

    /**
     * Linear scan of the enum for an id equal to the stored bikeType; when none matches, for
     * example an id that no constant has, TRI_BIKE is returned, the same value used as the column
     * default.
     */
    public final Trainer.BikeType getBikeType() {
        Trainer.BikeType return_type = Trainer.BikeType.TRI_BIKE;
        Trainer.BikeType[] types = Trainer.BikeType.values();
        int i = 0;
        int length = types.length;
        while (i < length) {
            Trainer.BikeType type = types[i];
            if (type.id == this.bikeType) {
                return_type = type;
                break;
            } else {
                i++;
            }
        }
        return return_type;
    }

    public final boolean isSimulationEngineEnabled() {
        return this.simulationEngineEnabled;
    }
}
