/*
 * Holds everything the exam room screen shows as one immutable value, with an enum naming its
 * three stages. The stage is computed from two fields on each read rather than stored, so updating
 * receipt or status is enough to move it.
 */
package sch.smkwaskita.cbt

import android.graphics.Bitmap

/**
 * Every field has a default, so ExamRoomState() is an inactive state in the Opening stage with
 * nothing loaded.
 */
data class ExamRoomState(
    val active: Boolean = false,
    val title: String = "",
    val busy: Boolean = false,
    val status: AttemptStatus? = null,
    val questions: List<NativeQuestion> = emptyList(),
    val drafts: Map<String, AnswerDraft> = emptyMap(),
    val images: Map<String, QuestionImage> = emptyMap(),
    val answerPhotos: List<AnswerPhoto> = emptyList(),
    val photoImages: Map<String, Bitmap> = emptyMap(),
    val shielded: Boolean = false,
    val environmentUnsafe: Boolean = false,
    val protectionRevision: Long = 0L,
    val checkingProtection: Boolean = false,
    val securityUsed: Long = 0L,
    val errorCode: String? = null,
    val errorReference: String? = null,
    val errorHttpStatus: Int? = null,
    val archivedAnswers: Int = 0,
    val retryIn: Int = 0,
    val verified: Boolean = false,
    val photosLoaded: Boolean = false,
    val photoPending: Boolean = false,
    val photoMessage: String? = null,
    val photoRetryIn: Int = 0,
    val index: Int = 0,
    val pending: Int = 0,
    val localWrites: Int = 0,
    val blocked: Boolean = false,
    val localGuardPending: Boolean = false,
    val message: String? = null,
    val receipt: String? = null,
    val remaining: Long = 0L,
    val sendingFinal: Boolean = false,
    val canRecover: Boolean = false,
) {
    // Review covers a running session: leaving it asks first.
    val stage get() = when {
        // Receipt is checked first, so an attempt with both a receipt and a status reads as
        // Submitted, not Review.
        receipt != null -> ExamStage.Submitted
        // With no receipt, any non-null status gives Review; both null gives Opening.
        status != null -> ExamStage.Review
        else -> ExamStage.Opening
    }
}

enum class ExamStage { Opening, Review, Submitted }
