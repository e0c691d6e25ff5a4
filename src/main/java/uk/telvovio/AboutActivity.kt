/*
 * Builds an about screen and a reader for bundled legal text entirely in code, with no layout XML.
 * onCreate adds a back button, then reads the optional doc extra. With no extra it builds the
 * about page: version, an optional update notice, link rows, legal rows and a collapsible
 * disclaimer. With an extra it renders a markdown raw resource line by line. Legal rows reopen
 * this same activity through start with a document key, so one class serves both modes; the
 * helpers text, linked, full and px share dp scaling and styling.
 */
package uk.telvovio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * About, which doubles as the in-app home for the legal documents.
 *
 * The three documents (privacy, terms, licences) live in res/raw as markdown
 * and are rendered here with a tiny hand-rolled pass — headings, bullets and
 * paragraphs.
 */
class AboutActivity : Activity() {

    /**
     * Density is read lazily because resources are not ready at construction time; by the first px
     * call inside onCreate they are.
     */
    private val dp by lazy { resources.displayMetrics.density }

    /**
     * attachBaseContext runs before onCreate, so ThemeMode is applied before any view below
     * resolves colours or styles.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        ThemeMode.apply(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = this
        // Single vertical column that every builder method appends to in call order; the
        // ScrollView wraps it last.
        val column = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(20), px(12), px(20), px(32))
        }

        column.addView(ImageView(ctx).apply {
            setImageResource(R.drawable.ic_back)
            imageTintList = ColorStateList.valueOf(getColor(R.color.text_primary))
            contentDescription = getString(R.string.ob_back)
            setPadding(px(10), px(10), px(10), px(10))
            background = getDrawable(R.drawable.bg_row)
            setOnClickListener { finish() }
        }, LinearLayout.LayoutParams(px(44), px(44)).apply { marginStart = -px(10) })

        val doc = intent.getStringExtra(EXTRA_DOC)
        // A missing extra selects the about page; any non-null value goes to document, which maps
        // unknown keys to the licences file.
        if (doc == null) about(column) else document(column, doc)

        // Scrollable page; fitsSystemWindows keeps it clear of the system bars.
        setContentView(ScrollView(ctx).apply {
            isFillViewport = true
            fitsSystemWindows = true
            setBackgroundColor(getColor(R.color.app_bg))
            addView(column, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
    }

    private fun about(column: LinearLayout) {
        val ctx = this
        // The version line combines versionName and longVersionCode, e.g. "2.1 (34)"; any
        // exception from the package lookup is caught and replaced with a fallback string.
        val version = try {
            packageManager.getPackageInfo(packageName, 0).let {
                "${it.versionName} (${it.longVersionCode})"
            }
        } catch (e: Exception) { "" }

        // Icon tile.
        column.addView(ImageView(ctx).apply {
            setImageResource(R.drawable.ic_bolt)
            setPadding(px(14), px(14), px(14), px(14))
            background = GradientDrawable().apply {
                cornerRadius = 16 * dp
                setColor(getColor(R.color.brand_pink))
            }
        }, LinearLayout.LayoutParams(px(56), px(56)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = px(8)
        })

        column.addView(TextView(ctx, null, 0, R.style.PageTitle).apply {
            text = getString(R.string.app_name)
            gravity = Gravity.CENTER
        }, full(14))
        column.addView(text(getString(R.string.about_version, version), 14f, R.color.text_secondary)
            .apply { gravity = Gravity.CENTER }, full(2))
        column.addView(text(getString(R.string.about_summary), 15f, R.color.text_secondary)
            .apply { gravity = Gravity.CENTER }, full(14))

        // The update section appears only when UpdateCheck.available returns a non-null value,
        // which is then formatted into the row title.
        UpdateCheck.available(ctx)?.let { latest ->
            section(column, R.string.about_section_update)
            list(column,
                Row(getString(R.string.update_available, latest),
                    getString(R.string.update_available_sub), pink = true) {
                    open(UpdateCheck.url(ctx))
                })
        }

        section(column, R.string.about_section_app)
        list(column,
            Row(R.string.about_whats_new, R.string.about_whats_new_sub) {
                open("$REPO/releases")
            },
            Row(R.string.about_source, R.string.about_source_sub) { open(REPO) },
            Row(R.string.about_report, R.string.about_report_sub) {
                open("$REPO/issues/new")
            },
            Row(R.string.about_coffee, R.string.about_coffee_sub) { open(COFFEE) },
        )

        section(column, R.string.about_section_legal)
        list(column,
            Row(R.string.about_privacy, R.string.about_privacy_sub) {
                start(ctx, DOC_PRIVACY)
            },
            Row(R.string.about_terms, R.string.about_terms_sub) {
                start(ctx, DOC_TERMS)
            },
            Row(R.string.about_licences, R.string.about_licences_sub) {
                start(ctx, DOC_LICENCES)
            },
        )

        // The disclaimer is collapsed by default; tapping its row toggles it.
        val body = text(getString(R.string.about_disclaimer_body), 14f, R.color.text_secondary)
            .apply {
                setPadding(px(16), 0, px(16), px(16))
                visibility = View.GONE
            }
        val chevron = ImageView(ctx).apply {
            setImageResource(R.drawable.ic_chevron)
            imageTintList = ColorStateList.valueOf(getColor(R.color.text_muted))
            rotation = 90f
        }
        column.addView(LinearLayout(ctx, null, 0, R.style.ListCard).apply {
            orientation = LinearLayout.VERTICAL
            addView(LinearLayout(ctx, null, 0, R.style.Row).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setOnClickListener {
                    // The new state is derived from the current visibility rather than a stored
                    // flag, so body and chevron cannot drift apart. The chevron rotates to -90
                    // when the body is shown and back to 90 when it is hidden.
                    val open = body.visibility != View.VISIBLE
                    body.visibility = if (open) View.VISIBLE else View.GONE
                    chevron.rotation = if (open) -90f else 90f
                }
                addView(TextView(ctx, null, 0, R.style.RowTitle).apply {
                    setText(R.string.about_disclaimer)
                }, LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(chevron, LinearLayout.LayoutParams(px(20), px(20)))
            })
            addView(body)
        }, full(12))

        column.addView(text(getString(R.string.about_footer), 12f, R.color.text_muted)
            .apply { gravity = Gravity.CENTER }, full(20))
    }

    /**
     * Describes one tappable row: literal title and subtitle text, an optional pink title colour,
     * and the click action.
     */
    private class Row(
        val title: CharSequence,
        val sub: CharSequence,
        val pink: Boolean = false,
        val onClick: () -> Unit,
    ) {
        /**
         * Resource ids default to 0, which list treats as "no resource, use the literal text".
         */
        var titleRes = 0; var subRes = 0
        /**
         * Resource-id form: the literal strings are left empty and list resolves titleRes and
         * subRes with getString when the row is built.
         */
        constructor(t: Int, s: Int, onClick: () -> Unit) : this("", "", false, onClick) {
            titleRes = t; subRes = s
        }
    }

    /** A bordered card of rows, separated by hairline dividers. */
    private fun list(column: LinearLayout, vararg rows: Row) {
        val ctx = this
        column.addView(LinearLayout(ctx, null, 0, R.style.ListCard).apply {
            orientation = LinearLayout.VERTICAL
            rows.forEachIndexed { i, row ->
                if (i > 0) addView(View(ctx).apply {
                    setBackgroundColor(getColor(R.color.divider_subtle))
                }, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1).apply {
                    // The inset divider starts 16dp in and runs to the card's right edge.
                    marginStart = px(16)
                })
                addView(LinearLayout(ctx, null, 0, R.style.Row).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setOnClickListener { row.onClick() }
                    addView(LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(TextView(ctx, null, 0, R.style.RowTitle).apply {
                            // A non-zero titleRes takes precedence over title; the same rule
                            // applies to the subtitle below.
                            text = if (row.titleRes != 0) getString(row.titleRes) else row.title
                            if (row.pink) setTextColor(getColor(R.color.brand_pink))
                        })
                        addView(TextView(ctx, null, 0, R.style.RowSubtitle).apply {
                            text = if (row.subRes != 0) getString(row.subRes) else row.sub
                        })
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                        .apply { marginEnd = px(12) })
                    addView(ImageView(ctx).apply {
                        setImageResource(R.drawable.ic_chevron)
                        imageTintList = ColorStateList.valueOf(getColor(R.color.text_muted))
                    }, LinearLayout.LayoutParams(px(20), px(20)))
                })
            }
        })
    }

    private fun section(column: LinearLayout, titleRes: Int) {
        // Section titles get 24dp above and 8dp below, separating each card from the one before
        // it.
        column.addView(TextView(this, null, 0, R.style.SectionTitle).apply { setText(titleRes) },
            full(24).apply { bottomMargin = px(8) })
    }

    /**
     * Render the bundled markdown. Handles headings, list bullets, "Last updated"
     * lines and paragraphs, and keeps each paragraph as one readable block rather
     * than mimicking the line-wrapping of the source text.
     */
    private fun document(column: LinearLayout, doc: String) {
        val res = when (doc) {
            DOC_PRIVACY -> R.raw.privacy
            DOC_TERMS -> R.raw.terms
            else -> R.raw.licences
        }
        // The whole resource is read into memory and split into lines; use closes the stream even
        // if reading fails.
        val lines = resources.openRawResource(res).bufferedReader().use { it.readText() }.lines()

        var paragraph = StringBuilder()
        // Emits the accumulated paragraph as one linkified block, then always starts a fresh
        // builder, so a blank or whitespace-only paragraph produces no view.
        fun flush() {
            if (paragraph.isNotBlank()) column.addView(
                linked(paragraph.toString().trim(), 15f, R.color.text_primary),
                full(10))
            paragraph = StringBuilder()
        }

        for (line in lines) {
            // Every recognised prefix flushes the pending paragraph first, so headings, bullets
            // and dates never merge into the surrounding text. "## Title" does not match "# "
            // because its second character is '#', so the checks are mutually exclusive.
            when {
                line.startsWith("# ") -> { flush(); column.addView(
                    TextView(this, null, 0, R.style.PageTitle).apply { text = line.drop(2) },
                    full(8)) }
                line.startsWith("## ") -> { flush(); column.addView(
                    text(line.drop(3), 17f, R.color.text_primary, bold = true), full(22)) }
                // A bullet is a 16dp column holding "•" beside weighted, linkified text, so
                // wrapped lines stay indented under the text rather than under the dot.
                line.startsWith("- ") -> { flush(); column.addView(
                    LinearLayout(this).apply {
                        orientation = LinearLayout.HORIZONTAL
                        addView(text("•", 15f, R.color.text_secondary),
                            LinearLayout.LayoutParams(px(16), ViewGroup.LayoutParams.WRAP_CONTENT))
                        addView(linked(line.drop(2), 15f, R.color.text_primary),
                            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    }, full(8)) }
                line.startsWith("Last updated") -> { flush(); column.addView(
                    text(line, 13f, R.color.text_muted), full(6)) }
                line.isBlank() -> flush()
                else -> paragraph.append(line).append(' ')
            }
        }
        // The final flush emits a last paragraph that has no blank line after it.
        flush()
    }

    /**
     * Sizes are in sp, because textSize takes scaled pixels. Bold is done by switching to the
     * medium sans-serif family rather than with a bold style.
     */
    private fun text(s: String, sizeSp: Float, colourRes: Int, bold: Boolean = false) =
        TextView(this).apply {
            text = s
            textSize = sizeSp
            setTextColor(getColor(colourRes))
            typeface = Typeface.create(if (bold) "sans-serif-medium" else "sans-serif",
                Typeface.NORMAL)
            // A 1.2 multiplier with no extra spacing adds 20% line height to every text block
            // built here.
            setLineSpacing(0f, 1.2f)
        }

    /** Body text with web URLs made tappable. */
    private fun linked(s: String, sizeSp: Float, colourRes: Int) =
        text(s, sizeSp, colourRes).apply {
            // Linkify adds spans only for web URLs. LinkMovementMethod is required for those spans
            // to respond to taps.
            Linkify.addLinks(this, Linkify.WEB_URLS)
            setLinkTextColor(getColor(R.color.brand_pink))
            movementMethod = LinkMovementMethod.getInstance()
        }

    /**
     * Full-width, wrap-height params; the top margin is the only spacing between stacked views in
     * the column.
     */
    private fun full(topDp: Int = 0) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = px(topDp) }

    /**
     * Truncates instead of rounding; for example, 20dp at density 2.625 is 52.5, which becomes
     * 52px.
     */
    private fun px(v: Int) = (v * dp).toInt()

    private fun open(url: String) {
        // Failures to start the viewer, such as having no app that handles the URL, are caught and
        // dropped with no feedback shown.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: Exception) {}
    }

    companion object {
        /**
         * Extra key whose value selects the document; the three DOC_ constants below are the
         * values that map to raw resources.
         */
        const val EXTRA_DOC = "doc"
        const val DOC_PRIVACY = "privacy"
        const val DOC_TERMS = "terms"
        const val DOC_LICENCES = "licences"

        const val REPO = "https://git.example/dev/octopus-live"
        private const val COFFEE = "https://donate.example/dev"

        /**
         * With doc null no extra is added, so the activity opens the about page; any non-null doc
         * opens the reader.
         */
        fun start(context: Context, doc: String? = null) {
            context.startActivity(Intent(context, AboutActivity::class.java).apply {
                if (doc != null) putExtra(EXTRA_DOC, doc)
            })
        }
    }
}
