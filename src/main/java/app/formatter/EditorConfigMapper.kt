package app.formatter

import com.altatix.client.request.LanguageFormat
import com.altatix.formatter.EditorConfigStyle
import com.altatix.formatter.ktfmt.KtfmtStyle
import org.eclipse.jdt.core.JavaCore
import org.eclipse.jdt.core.formatter.DefaultCodeFormatterConstants

/**
 * Maps an `.editorconfig` [EditorConfigStyle] onto formatter styles, dropping any value outside the accepted range.
 */
internal object EditorConfigMapper {

    /**
     * Indents outside 1..16 and line lengths outside 40..400 become null rather than being
     * clamped, so a file asking for indent 20 leaves the ktfmt indent unset.
     */
    fun toKtfmtStyle(name: String, style: EditorConfigStyle): KtfmtStyle = KtfmtStyle(
        style = name,
        indent = style.indentSize?.takeIf { it in 1..16 },
        maxWidth = style.maxLineLength?.takeIf { it in 40..400 },
    )

    /**
     * Eclipse JDT options from the Java conventions at compliance level 25, with the `.editorconfig` [style] laid
     * over them and the configured [format] supplying tabs and indent size where the file leaves them unset.
     */
    fun toEclipseOptions(format: LanguageFormat, style: EditorConfigStyle): Map<String, String> {
        val options = DefaultCodeFormatterConstants.getJavaConventionsSettings()
        // The compliance options go into the same map before the overrides below, so the
        // `.editorconfig` values written afterwards take precedence.
        JavaCore.setComplianceOptions("25", options)

        val tabs = style.tabs ?: format.tabs
        val indent = style.indentSize?.takeIf { it in 1..16 } ?: format.indentSize

        options["org.eclipse.jdt.core.formatter.tabulation.char"] = if (tabs) "tab" else "space"
        // A tab renders as its width, which is not its indent size; a space indent uses the indent size.
        val tabWidth = style.tabWidth?.takeIf { tabs && it in 1..16 } ?: indent
        options["org.eclipse.jdt.core.formatter.tabulation.size"] = tabWidth.toString()
        options["org.eclipse.jdt.core.formatter.indentation.size"] = indent.toString()
        // An out-of-range or missing length leaves the Java-conventions line split in place.
        style.maxLineLength?.takeIf { it in 40..400 }?.let {
            options["org.eclipse.jdt.core.formatter.lineSplit"] = it.toString()
        }
        return options
    }
}
