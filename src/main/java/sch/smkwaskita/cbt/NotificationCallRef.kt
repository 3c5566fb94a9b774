package sch.smkwaskita.cbt

import org.json.JSONObject

// Referensi fungsi ke LoginViewModel.notificationCall.
internal fun notificationCallRef(viewModel: LoginViewModel): (action: String, data: JSONObject?) -> JSONObject =
    viewModel::notificationCall
