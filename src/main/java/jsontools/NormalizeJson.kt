package jsontools

import app.profile.decryptResume

/**
 * Turns the stored resume text (written with app.profile's encrypt) back into its JSON.
 */
fun normalizeJson(text: String): String = text.decryptResume()
