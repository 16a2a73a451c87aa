package core;

/** Published when the data-collection setting changes. */
public class DataCollectionEvent {
}
