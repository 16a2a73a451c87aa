package app.sequences;

/** Base of SequenceConversionsKt, as Kotlin's multi-file facades chain their parts. */
abstract class IterableBase {
}
