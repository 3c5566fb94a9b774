package sch.smkwaskita.cbt

internal suspend fun submitExam(model: ExamRoomModel) {
    // Same exception type and message as requireNotNull when no engine exists.
    val engine = model.engine ?: throw IllegalArgumentException("Required value was null.")
    engine.submit()
}
