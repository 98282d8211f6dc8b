/*
 * A BaseActionButton that can show a buy title followed by a price, with only the price in bold,
 * or an "unavailable" title when no price exists.
 */
package com.brisanor.android.lcmn.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

import com.brisanor.android.cmn.R;
import com.brisanor.android.cmn.ui.BaseActionButton;
import com.brisanor.android.lcmn.models.database.Price;

public class PriceActionButton extends BaseActionButton {

    public PriceActionButton(Context context) {
        super(context);
    }

    public PriceActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PriceActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Builds "title + space + value" and bolds the span found by indexOf. For example, with the
     * title "Buy" and the value "2.99" the text is "Buy 2.99", location is 4 and end is 8. Since
     * indexOf returns the first match, a value that also appears inside the title bolds that
     * earlier occurrence.
     */
    public void setBuyTitleWithPrice(Price price) {
        if (price == null) {
            setText(getResources().getString(R.string.Library_UnavailableButton_Title));
        } else {
            String priceString = getResources().getString(R.string.Library_BuyButton_Title) + " " + price.getValue();
            int location = priceString.indexOf(price.getValue());
            int end = location + price.getValue().length();
            SpannableString styledText = new SpannableString(priceString);
            styledText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), location, end, SpannableString
                    .SPAN_EXCLUSIVE_EXCLUSIVE);

            setText(styledText);
        }
    }
}
