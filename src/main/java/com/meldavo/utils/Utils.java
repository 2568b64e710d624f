/*
 * Static helpers that start Android intents for a web page, the dialer, email and a map search.
 * They also hash text to lowercase hex SHA-1, resolve and apply custom typefaces, and show or tint
 * an attachment icon. The methods share no state. The typeface helpers rely on the application
 * object for loading typefaces and on integer resources for text sizes.
 */
package com.meldavo.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavo.ConfGeniusApplication;
import com.meldavo.R;
import com.meldavo.database.ContactDetail;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
    public static void openWebsite(Context context, String website){
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
        // startActivity throws ActivityNotFoundException when no app handles the intent, and none
        // of these intent helpers catch it.
        context.startActivity(i);
    }

    public static void callNumber(Context context, String number){
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+number));
        context.startActivity(i);
    }

    public static void sendEmail(Context context, String emailAdd, String subject,String body){
        sendEmail(context,emailAdd,subject,body,null);
    }

    public static void sendEmail(Context context, String emailAdd, String subject,String body, Uri attachment){
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/html");
        // EXTRA_EMAIL expects an array of addresses, so the single address is wrapped.
        i.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAdd });
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, body);
        if(attachment != null){
            i.putExtra(Intent.EXTRA_STREAM, attachment);
        }
        context.startActivity(i);
    }

    public static void openAddressInMap(Context context, ContactDetail contactDetail){
        // Empty parts are skipped together with their commas; with no country the last comma goes.
        String address = ((contactDetail.getAddress().length() > 0 ?
                contactDetail.getAddress() + ", " : "") +
                (contactDetail.getCity().length() > 0 ? contactDetail.getCity() + ", " : "") +
                (contactDetail.getZip().length() > 0 ? contactDetail.getZip() + ", " : "") +
                (contactDetail.getCountry())).replaceFirst(", $", "");
        // Example: address "Main St" with empty city, zip and country builds "Main St, ", and the
        // trailing comma is then removed. geo:0,0 with q= asks a maps app to search for that text.
        Intent addressIntent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("geo:0,0?q=" + address));
        context.startActivity(addressIntent);
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first. Example: byte 0xA7 is -89; it
     * widens with sign extension, >>> 4 and & 0x0F give 10 ('a'), then & 0x0F gives 7, so "a7".
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String SHA1(String text)
            throws NoSuchAlgorithmException, UnsupportedEncodingException  {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        // In ISO-8859-1 each char it can encode becomes one byte; chars it cannot encode become
        // '?', a surrogate pair a single one.
        md.update(text.getBytes("iso-8859-1"));
        // A SHA-1 digest is 20 bytes, so the result is always 40 hex characters.
        byte[] sha1hash = md.digest();
        return convertToHex(sha1hash);
    }

    public static Typeface decodeTypeFace(Context context, String font) {
        Typeface tf = null;
        try {
            if (font != null) {
                String fontFile = font;
                if(font.startsWith("@string")){
                    Field field = R.string.class.getField(font.replace("@string/",""));
                    fontFile = context.getResources().getString(field.getInt(null));
                }
                ConfGeniusApplication application = (ConfGeniusApplication) context.getApplicationContext();
                tf = application.getTypeFaceForPath(fontFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tf;
    }

    public static void setCustomTypeFace(Context context, TextView textView, String fontPath, boolean isTitle){
        // A null path leaves the view untouched. Otherwise the text size is set even if the
        // typeface then fails to load.
        if(fontPath != null){
            if(isTitle){
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getInteger(R.integer.titleTextSize));
            }else{
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getInteger(R.integer.primaryTextSize));
            }
            Typeface tf = decodeTypeFace(context, fontPath);
            if(tf != null){
                // Keeps the current bold or italic style, using 0 (normal) when the view has no
                // typeface.
                textView.setTypeface(tf, textView.getTypeface() != null ? textView.getTypeface().getStyle() : 0);
            }
        }
    }

    public static void setCustomTypeFace(final Context context, final Dialog dialog, final String fontPath){
        // The Handler uses the calling thread's Looper, so this must be called on a thread that
        // has one. Posting defers the lookup of the message view to a later turn of that looper;
        // if the view is still absent then, nothing changes.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                TextView view = ((TextView)dialog.findViewById(android.R.id.message));
                if(view != null){
                    Utils.setCustomTypeFace(context,view,fontPath,false);
                }
            }
        });
    }

    public static void attachmentIcon(ImageView attchmentIconView, boolean hasAttachment) {
        if (!hasAttachment) {
            attchmentIconView.setVisibility(View.INVISIBLE);
        } else {
            attchmentIconView.setVisibility(View.VISIBLE);
            // The tag stored under the clip drawable id marks a view as already tinted, so the
            // color filter is set only once per view. An unset tag is null, which
            // TextUtils.isEmpty treats as empty.
            if (TextUtils.isEmpty((String) attchmentIconView.getTag(R.drawable.clip))) {
                attchmentIconView.setTag(R.drawable.clip, "true");
                attchmentIconView.setColorFilter(attchmentIconView.getResources()
                        .getColor(R.color.primary_color), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }
}
