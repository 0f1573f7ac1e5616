/*
 * Defines a closed set of singleton color filters, each pairing a display name with a search
 * expression over the `options.color` field. The base class maps the inherited `name` and `query`
 * onto the abstract `englishName` and `englishQuery`, so each object supplies only those two
 * strings. `formattedName` normalizes the casing of `name`, and `toFilter` wraps it into a
 * `Filter` model. Because the class is sealed, a `when` over these objects can be exhaustive.
 */
package co.belvirex.app.collection.utils.sealedclasses

import co.belvirex.app.models.settings.Filter

sealed class UrbanPlanetEnglishColorFilter : UrbanPlanetColorFilter() {

    /**
     * Each object sets this. The inherited `name` returns it unchanged, so it is the value that
     * `formattedName` starts from.
     */
    abstract val englishName: String
    override val name: String
        get() = englishName

    /**
     * Terms are joined with " OR ". Every piece except the last ends in " OR ", so the
     * concatenated string has a separator between each pair of terms and none at the end.
     */
    abstract val englishQuery: String
    override val query: String
        get() = englishQuery

    /**
     * Lowercases the whole name, then uppercases the first character. For example, "BLACK" becomes
     * "Black". Every name shown here is already in that form, so the result equals `englishName`
     * for each object.
     */
    override val formattedName: String
        get() = name.toLowerCase().capitalize()

    /**
     * Builds the model from `formattedName` alone, using it as both the name and the query, with
     * empty `optionValues`. The OR expression in `query` stays available on the object but is not
     * part of this `Filter`.
     */
    override fun toFilter(): Filter {
        return Filter(
            name = formattedName,
            optionValues = "",
            query = formattedName
        )
    }

    /**
     * "Charcoal" also appears in Gray, so an item with that color matches both filters.
     */
    object Black : UrbanPlanetEnglishColorFilter() {
        override val englishName: String = "Black"
        override val englishQuery: String =
            "options.color:Black OR " +
                "options.color:Charcoal OR " +
                "options.color:BlackwithWhite OR " +
                "options.color:JetBlack OR " +
                "options.color:SolidBlack OR " +
                "options.color:PureBlack"
    }

    /**
     * "Teal" also appears in Green, and "NeonBlue" also appears in Neon. A single item can
     * therefore match several color filters.
     */
    object Blue : UrbanPlanetEnglishColorFilter() {
        override val englishName: String = "Blue"
        override val englishQuery: String =
            "options.color:LightDenim OR " +
                "options.color:NeonBlue OR " +
                "options.color:RinseDenim OR " +
                "options.color:LightDenimBlue OR " +
                "options.color:DenimBlue OR " +
                "options.color:Blue OR " +
                "options.color:Navy OR " +
                "options.color:DarkBlue OR " +
                "options.color:RoyalBlue OR " +
                "options.color:BabyBlue OR " +
                "options.color:LightBlue OR " +
                "options.color:Turquoise OR " +
                "options.color:Aqua OR " +
                "options.color:OceanBlue OR " +
                "options.color:MediumBlue OR " +
                "options.color:GreyBlue OR " +
                "options.color:DeepBlue OR " +
                "options.color:NavyBlue OR " +
                "options.color:MediumDenimBlue OR " +
                "options.color:PacificBlue OR " +
                "options.color:SkyBlue OR " +
                "options.color:Teal OR " +
                "options.color:MidnightBlue"
    }

    object Brown : UrbanPlanetEnglishColorFilter() {
        override val englishName: String = "Brown"
        override val englishQuery: String =
            "options.color:Brown OR " +
                "options.color:DarkBrown OR " +
                "options.color:MediumBrown OR " +
                "options.color:LightBrown OR " +
                "options.color:Bronze OR " +
                "options.color:Copper OR " +
                "options.color:Mushroom"
    }

    /**
     * This is a single term with no OR, so it matches only the exact Camouflage value.
     */
    object Camouflage : UrbanPlanetEnglishColorFilter() {
        override val englishName: String = "Camouflage"
        override val englishQuery: String = "options.color:Camouflage"
    }

    /**
     * "Teal" is shared with Blue, and "NeonGreen" is shared with Neon.
     */
    object Green : UrbanPlanetEnglishColorFilter() {
        override val englishName: String = "Green"
        override val englishQuery: String =
            "options.color:Green OR " +
                "options.color:DarkGreen OR " +
                "options.color:Jade OR " +
                "options.color:HunterGreen OR " +
                "options.color:NeonGreen OR " +
                "options.color:Teal OR " +
                "options.color:Sage"
    }

    /**
     * The terms are spelled "Grey", while the filter name is "Gray". `formattedName` keeps "Gray".
     */
    object Gray : UrbanPlanetEnglishColorFilter() {
        override val englishName: String = "Gray"
        override val englishQuery: String =
            "options.color:Charcoal OR " +
                "options.color:HeatherGrey OR " +
                "options.color:DarkGrey OR " +
                "options.color:LightGrey OR " +
                "options.color:Silver"
    }

    /**
     * "Sand" and "Camel" are also listed under Yellow.
     */
    object Natural : UrbanPlanetEnglishColorFilter() {
        override val englishName: String = "Natural"
        override val englishQuery: String =
            "options.color:Cream OR " +
                "options.color:Natural OR " +
                "options.color:Beige OR " +
                "options.color:Taupe OR " +
                "options.color:Khaki OR " +
                "options.color:Tan OR " +
                "options.color:Sand OR " +
                "options.color:Camel OR " +
                "options.color:Oatmeal"
    }

    /**
     * This groups the neon variants that are also listed under Blue, Yellow, Orange, Pink and
     * Green. Selecting Neon therefore overlaps with each of those filters.
     */
    object Neon : UrbanPlanetEnglishColorFilter() {
        override val englishName: String = "Neon"
        override val englishQuery: String =
            "options.color:NeonBlue OR " +
                "options.color:NeonYellow OR " +
                "options.color:NeonOrange OR " +
                "options.color:NeonPink OR " +
                "options.color:NeonGreen"
    }

    /**
     * "NeonOrange" is shared with Neon.
     */
    object Orange : UrbanPlanetEnglishColorFilter() {
        override val englishName: String = "Orange"
        override val englishQuery: String =
            "options.color:Orange OR " +
                "options.color:NeonOrange OR " +
                "options.color:DarkOrange OR " +
                "options.color:Rust OR " +
                "options.color:Coral OR " +
                "options.color:Peach"
    }

    /**
     * "Mauve" is shared with Purple, and "NeonPink" is shared with Neon.
     */
    object Pink : UrbanPlanetEnglishColorFilter() {
        override val englishName: String = "Pink"
        override val englishQuery: String =
            "options.color:Rose OR " +
                "options.color:Pink OR " +
                "options.color:LightPink OR " +
                "options.color:Fuchsia OR " +
                "options.color:Mauve OR " +
                "options.color:NeonPink OR " +
                "options.color:Magenta OR " +
                "options.color:DarkPink OR " +
                "options.color:DustyRose"
    }

    /**
     * "Mauve" also appears in Pink.
     */
    object Purple : UrbanPlanetEnglishColorFilter() {
        override val englishName: String = "Purple"
        override val englishQuery: String =
            "options.color:Mauve OR " +
                "options.color:Lilac OR " +
                "options.color:Eggplant OR " +
                "options.color:Purple OR " +
                "options.color:DarkPurple OR " +
                "options.color:Plum"
    }

    /**
     * Every term here is unique to Red among these objects.
     */
    object Red : UrbanPlanetEnglishColorFilter() {
        override val englishName: String = "Red"
        override val englishQuery: String =
            "options.color:Wine OR " +
                "options.color:Burgundy OR " +
                "options.color:Red OR " +
                "options.color:DarkRed OR " +
                "options.color:Cherry OR " +
                "options.color:BrightRed"
    }

    /**
     * "Clear" is grouped here, so items with that value match White.
     */
    object White : UrbanPlanetEnglishColorFilter() {
        override val englishName: String = "White"
        override val englishQuery: String =
            "options.color:White OR " +
                "options.color:OffWhite OR " +
                "options.color:Eggshell OR " +
                "options.color:Clear OR " +
                "options.color:Ivory"
    }

    /**
     * "Sand" and "Camel" overlap with Natural, and "NeonYellow" overlaps with Neon. This is the
     * last object, so adding a new color means another object here; any exhaustive `when` over the
     * class must then handle it.
     */
    object Yellow : UrbanPlanetEnglishColorFilter() {
        override val englishName: String = "Yellow"
        override val englishQuery: String =
            "options.color:Gold OR " +
                "options.color:Yellow OR " +
                "options.color:Mustard OR " +
                "options.color:PaleYellow OR " +
                "options.color:NeonYellow OR " +
                "options.color:Sand OR " +
                "options.color:Camel"
    }
}
