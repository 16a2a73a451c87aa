package core;

/** The app instance whose data-collection setting AppMeasurementBridge passes on. */
public interface AppInstance {
    boolean tracksDataCollectionChanges();

    boolean isDataCollectionDefaultEnabled();
}
