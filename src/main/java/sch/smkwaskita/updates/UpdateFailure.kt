/*
 * Carries a prepared UpdateIssue as an IOException whose message is its code.
 */
package sch.smkwaskita.updates

import java.io.IOException

class UpdateFailure(val issue: UpdateIssue) : IOException(issue.code)
