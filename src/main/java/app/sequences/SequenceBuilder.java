package app.sequences;

/** Base of SequencesKt, as Kotlin's multi-file facades chain their parts. */
abstract class SequenceBuilder {
}
