/*
 * Binds a list of TranslationEntry verses to RecyclerView cards and gives the fast scroller a
 * one-based verse number for each position. Each card shows the Arabic text with its main part
 * coloured and the alternate text appended after two spaces, an optional underlined
 * transliteration line, and one block holding every non-null translation. Text sizes are read from
 * QuranActivity's static fontSize and textScale at bind time, so a changed size shows only on
 * cards bound afterwards. The typeface is loaded once in the constructor and applied to each new
 * holder's Arabic view.
 */
package rooh.apps.naaz.com.offline.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.futuremind.recyclerviewfastscroll.SectionTitleProvider;

import java.util.List;

import rooh.apps.naaz.com.offline.QuranActivity;
import rooh.apps.naaz.com.offline.TranslationEntry;
import rooh.apps.quran.mishary.yaseen.R;

public class QuranAdapter extends RecyclerView.Adapter<QuranAdapter.CardHolder> implements SectionTitleProvider {

    /**
     * One span instance is reused for every row; each bind sets it on a newly built
     * SpannableString.
     */
    private static final ForegroundColorSpan highlightSpan = new ForegroundColorSpan(0xff6b8e23);
    private Typeface typeface;
    private List<TranslationEntry> verses;
    private DisplayMetrics displayMetrics;

    public QuranAdapter(List<TranslationEntry> verses, Context context) {
        super();
        this.verses = verses;
        this.displayMetrics = context.getResources().getDisplayMetrics();
        // The font asset is read once here rather than per card; CardHolder is an inner class so
        // its constructor can reach this field.
        this.typeface = Typeface.createFromAsset(context.getAssets(), "noorehidayat.ttf");
    }


    @Override
    public synchronized CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.quran_group_item_card, parent, false);
        return new CardHolder(item);
    }

    @Override
    public String getSectionTitle(int position) {
        // Position 0 is shown as 1, so the scroller label matches verse numbering.
        return String.valueOf(position + 1);
    }

    @Override
    public int getItemCount() {
        return verses.size();
    }

    @Override
    public synchronized void onBindViewHolder(CardHolder holder, int i) {
        // Only the first verse shows the bismillah image; the else branch is needed because a
        // recycled holder may still have it visible from position 0.
        if (i == 0) {
            holder.bismillahView.setVisibility(View.VISIBLE);
        } else {
            holder.bismillahView.setVisibility(View.GONE);
        }
        TranslationEntry entry = verses.get(i);
        holder.arabicView.setTextSize(QuranActivity.fontSize);
        SpannableString spannableString = new SpannableString(entry.getArabicText());
        // The span's range is the length of getArabicText only, and it is set before the alternate
        // text is appended.
        spannableString.setSpan(highlightSpan, 0, entry.getArabicText().length(), 0);
        holder.arabicView.setText(spannableString);
        holder.arabicView.append("  ");
        holder.arabicView.append(entry.getArabicAlt());
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The transliteration view shows getTransliteration() and is hidden when that is null.
        if (entry.getTransliteration() != null) {
            holder.transliterationView.setVisibility(View.VISIBLE);
            holder.transliterationView.setText(entry.getTransliteration());
            holder.transliterationView.setTextSize(QuranActivity.textScale);
        } else {
            holder.transliterationView.setVisibility(View.GONE);
        }
        // Translations are appended in a fixed order that differs from the checkbox index order,
        // each followed by a blank line, so the last one ends with one too; if all are null the
        // view gets empty text.
        if (entry.getEnglish() != null) {
            builder.append(entry.getEnglish());
            builder.append("\n\n");
        }
        if (entry.getBengali() != null) {
            builder.append(entry.getBengali());
            builder.append("\n\n");
        }
        if (entry.getHindi() != null) {
            builder.append(entry.getHindi());
            builder.append("\n\n");
        }
        if (entry.getIndonesian() != null) {
            builder.append(entry.getIndonesian());
            builder.append("\n\n");
        }
        if (entry.getRussian() != null) {
            builder.append(entry.getRussian());
            builder.append("\n\n");
        }
        if (entry.getUrdu() != null) {
            SpannableString urduTranslation = new SpannableString(entry.getUrdu());
            // Urdu gets its own absolute size in dip, 9 more than textScale, e.g. textScale 16
            // gives 26; the other translations use the textScale size set on the view below.
            urduTranslation.setSpan(new AbsoluteSizeSpan(QuranActivity.textScale + 9, true),
                    0, entry.getUrdu().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(urduTranslation);
            builder.append("\n\n");
        }
        if (entry.getFrench() != null) {
            builder.append(entry.getFrench());
            builder.append("\n\n");
        }
        if (entry.getGerman() != null) {
            builder.append(entry.getGerman());
            builder.append("\n\n");
        }
        if (entry.getItalian() != null) {
            builder.append(entry.getItalian());
            builder.append("\n\n");
        }
        if (entry.getTurkish() != null) {
            builder.append(entry.getTurkish());
            builder.append("\n\n");
        }
        if (entry.getSpanish() != null) {
            builder.append(entry.getSpanish());
            builder.append("\n\n");
        }
        // Set on every bind because a recycled view keeps whatever size it had before.
        holder.translationView.setTextSize(QuranActivity.textScale);
        holder.translationView.setText(builder);
    }

    public class CardHolder extends RecyclerView.ViewHolder {
        public ImageView bismillahView;
        public TextView transliterationView;
        public TextView translationView;
        public TextView arabicView;

        public CardHolder(View itemView) {
            super(itemView);
            bismillahView = itemView.findViewById(R.id.bismillah);
            transliterationView = itemView.findViewById(R.id.transliteration);
            // ORs in the underline flag so the paint's existing flags stay set; this runs once per
            // holder, not on every bind.
            int flags = transliterationView.getPaintFlags();
            transliterationView.setPaintFlags(flags | Paint.UNDERLINE_TEXT_FLAG);
            translationView = itemView.findViewById(R.id.translation);
            arabicView = itemView.findViewById(R.id.arabic);
            arabicView.setTypeface(typeface);
        }
    }
}
