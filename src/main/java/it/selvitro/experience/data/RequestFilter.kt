/*
 * Pairs each filter with a fixed id string and a title that t translates anew on every read.
 */
package it.selvitro.experience.data

enum class RequestFilter(val id: String) {
    Open("open"), Awaiting("awaiting"), Confirmed("confirmed"), Gare("gare");

    val title: String
        get() = when (this) {
            Open -> t("Da rispondere")
            Awaiting -> t("In attesa di acconto")
            Confirmed -> t("Confermate")
            Gare -> t("Le mie gare")
        }
}
