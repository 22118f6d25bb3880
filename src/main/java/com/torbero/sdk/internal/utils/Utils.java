/*
 * Static helpers shared across the SDK. They register Gson adapters for API dates, decimal amounts
 * and loosely typed string fields, and add small Android helpers for beeps, bitmaps, the app
 * version, USB devices and a sleep that ignores interrupts. All date conversion goes through one
 * UTC formatter built fresh on each call, and the Gson date adapters use the same
 * parseApiDateTimeString and serializeDateTimeToApiFormat that other callers use. Each helper is
 * independent, and nothing is kept between calls.
 */
package com.torbero.sdk.internal.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.torbero.sdk.internal.SDKConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public final class Utils {

    private Utils() {
    }

    /**
     * Dates travel as SDKConstants.API_DATETIME_FORMAT strings in UTC.
     */
    public static void registerGsonDateTypeAdapters(final GsonBuilder gsonBuilder) {
        // Writing and reading both go through the helpers below, so a round trip uses the same
        // pattern and UTC zone.
        gsonBuilder.registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
            @Override
            public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
                return new JsonPrimitive(serializeDateTimeToApiFormat(src));
            }
        });
        gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                // A value that does not match the API pattern becomes null instead of failing the
                // whole parse.
                return parseApiDateTimeString(json.getAsString());
            }
        });
    }

    /**
     * Amounts are sent as plain decimal strings and read from either strings or numbers; an
     * empty string reads as null.
     */
    public static void registerGsonBigDecimalAsStringAdapters(final GsonBuilder gsonBuilder) {
        gsonBuilder.registerTypeAdapter(BigDecimal.class, new JsonSerializer<BigDecimal>() {
            @Override
            public JsonElement serialize(BigDecimal src, Type typeOfSrc, JsonSerializationContext context) {
                // toPlainString avoids exponent notation, so a value such as 1E+3 is sent as
                // "1000".
                return new JsonPrimitive(src.toPlainString());
            }
        });
        gsonBuilder.registerTypeAdapter(BigDecimal.class, new JsonDeserializer<BigDecimal>() {
            @Override
            public BigDecimal deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                // getAsString accepts both string and number primitives, so 12.5 and "12.5" give
                // the same value; text that is not a number makes the BigDecimal constructor throw
                // NumberFormatException.
                String value = json.getAsString();
                return value.isEmpty() ? null : new BigDecimal(value);
            }
        });
    }

    /**
     * String fields accept null and any JSON value: an object or array (e.g. the merchant's
     * clientMetadata) is kept as its JSON text.
     */
    public static void registerGsonNullStringTypeAdapters(final GsonBuilder gsonBuilder) {
        gsonBuilder.registerTypeAdapter(String.class, new TypeAdapter<String>() {
            @Override
            public void write(JsonWriter out, String value) throws IOException {
                out.value(value);
            }

            @Override
            public String read(JsonReader in) throws IOException {
                // peek picks the case without consuming anything, and each branch then consumes
                // exactly one value, so the reader stays positioned at the next field.
                JsonToken token = in.peek();
                if (token == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                if (token == JsonToken.BEGIN_OBJECT || token == JsonToken.BEGIN_ARRAY) {
                    // Reads the whole nested value and returns it as compact JSON text; for
                    // example, {"a": 1} comes back as the string {"a":1}.
                    return JsonParser.parseReader(in).toString();
                }
                if (token == JsonToken.BOOLEAN) {
                    return Boolean.toString(in.nextBoolean());
                }
                // nextString also accepts a number token and returns its text, so 42 reads as
                // "42".
                return in.nextString();
            }
        });
    }

    public static boolean isValidString(final String value) {
        // Text made only of whitespace counts as empty, so "  " gives false.
        return value != null && value.trim().length() > 0;
    }

    /**
     * Plays a raw audio resource once; the player releases itself when done.
     */
    public static void soundBeep(final Context context, final int rawResId) {
        MediaPlayer player = MediaPlayer.create(context, rawResId);
        // MediaPlayer.create returns null when the resource cannot be prepared; the beep is then
        // skipped with a warning instead of throwing.
        if (player == null) {
            Logger.w(4, "Could not play beep " + rawResId);
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Releasing the player on completion frees it without the caller having to keep a
                // reference.
                mp.release();
            }
        });
        player.start();
    }

    /**
     * Sleeps the full time even if interrupted, then restores the interrupt flag.
     */
    public static void threadSleepNoInterrupt(final long millis) {
        // Sleeps until a fixed deadline, so each retry after an interrupt waits only the time
        // left: for a 1000 ms sleep interrupted at 300 ms, the next sleep is about 700 ms.
        long end = System.currentTimeMillis() + millis;
        boolean interrupted = false;
        long left = millis;
        while (left > 0) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                interrupted = true;
            }
            left = end - System.currentTimeMillis();
        }
        // The interrupt flag is set again only after the full wait, so code further up the stack
        // can still see that an interrupt happened.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public static byte[] bitmapToByteArray(final Bitmap bitmap, final Bitmap.CompressFormat format) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 is passed; lossless formats such as PNG ignore this value.
        bitmap.compress(format, 100, stream);
        return stream.toByteArray();
    }

    public static String getAppVersionName(final Context context, final String defaultValue) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName can be null when the package declares none; the default covers that case
            // and an unknown package.
            return versionName != null ? versionName : defaultValue;
        } catch (PackageManager.NameNotFoundException e) {
            return defaultValue;
        }
    }

    /**
     * Returns null for null or for text not in the API format.
     */
    public static Date parseApiDateTimeString(final String value) {
        if (value == null) {
            return null;
        }
        try {
            // SimpleDateFormat.parse needs the pattern to match from the start but ignores
            // trailing text; text that does not match throws ParseException, which gives null.
            return apiDateTimeFormat().parse(value);
        } catch (ParseException e) {
            Logger.w(0, "Unparseable API date: " + value);
            return null;
        }
    }

    public static String serializeDateTimeToApiFormat(final Date date) {
        // Null passes through as null, so an absent date stays absent.
        return date == null ? null : apiDateTimeFormat().format(date);
    }

    public static HashMap<String, UsbDevice> getUsbDevices(final UsbManager usbManager) {
        return usbManager.getDeviceList();
    }

    // A new instance per call, since SimpleDateFormat is not thread-safe.
    private static SimpleDateFormat apiDateTimeFormat() {
        SimpleDateFormat format = new SimpleDateFormat(SDKConstants.API_DATETIME_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
