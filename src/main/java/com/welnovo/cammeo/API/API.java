/*
 * Client for the app's backend: each remote method builds a form body, sends it through
 * POSTRequest over HTTPS, and parses the reply into a typed response object with that object's
 * ParseJSON. The token and key headers and the base URL are fixed in the constructor and shared by
 * every call. Failures never reach the caller as exceptions: POSTRequest swaps in a fixed JSON
 * error body, and each wrapper catches any exception and returns a freshly constructed response
 * that was never parsed, so callers must inspect the response's contents. Each remote call blocks
 * its thread for as long as the connect and read timeouts allow. The class also holds local
 * helpers that match dial codes against the SIM country, normalize phone numbers, map gender and
 * payment codes to display strings, round numbers and make random strings.
 */
package com.welnovo.cammeo.API;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.welnovo.cammeo.API.Classes.DestinationAddress;
import com.welnovo.cammeo.API.Classes.MonriPaymentNewResponse;
import com.welnovo.cammeo.API.Classes.NewServiceHolder;
import com.welnovo.cammeo.API.Classes.Service;
import com.welnovo.cammeo.API.Responses.AutoCompleteResponse;
import com.welnovo.cammeo.API.Responses.CalculatePriceResponse;
import com.welnovo.cammeo.API.Responses.GDPRResponse;
import com.welnovo.cammeo.API.Responses.GeoCodeResponse;
import com.welnovo.cammeo.API.Responses.GetAvailableCarsResponse;
import com.welnovo.cammeo.API.Responses.GetBannerResponse;
import com.welnovo.cammeo.API.Responses.GetBannersResponse;
import com.welnovo.cammeo.API.Responses.GetCancelReasonsResponse;
import com.welnovo.cammeo.API.Responses.GetCardProcessorCredentials;
import com.welnovo.cammeo.API.Responses.GetCardsResponse;
import com.welnovo.cammeo.API.Responses.GetCityContactsResponse;
import com.welnovo.cammeo.API.Responses.GetFavoritesResponse;
import com.welnovo.cammeo.API.Responses.GetGroupsResponse;
import com.welnovo.cammeo.API.Responses.GetMyServicesResponse;
import com.welnovo.cammeo.API.Responses.GetPraisEndComplaintsTypesResponse;
import com.welnovo.cammeo.API.Responses.GetPromotionsResponse;
import com.welnovo.cammeo.API.Responses.GetUpdateApprovalResponse;
import com.welnovo.cammeo.API.Responses.GetUserResponse;
import com.welnovo.cammeo.API.Responses.PhoneNumberValidationResponse;
import com.welnovo.cammeo.API.Responses.ServiceStatusResponse;
import com.welnovo.cammeo.API.Responses.SimpleContentResponse;
import com.welnovo.cammeo.API.Responses.SimpleResponse;
import com.welnovo.cammeo.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class API {
    private static final boolean DEBUG = false;

    /**
     * Set once in the constructor; getPhoneNumber and the SIM country lookups in getCountryCode
     * and getCountryDialCodePosition read from it.
     */
    public TelephonyManager telephonyManager;

    private static final String TAG = "NavigatorAPI";
    /**
     * Read from string resources in the constructor and sent as the token request header on every
     * POST; key below goes out the same way as the key header.
     */
    private String token;
    private String key;
    /**
     * Base for every endpoint: the server address given to the constructor plus /online/.
     * GetBanners, for example, posts to that base followed by getBanners, so the address passed in
     * must not end with a slash, or the path gets a double slash.
     */
    private String server_url;
    private Context context;
    /**
     * Used as both the connect timeout and the read timeout of every POST. HttpURLConnection reads
     * these values as milliseconds and applies each limit on its own, so one call can wait longer
     * than this value in total.
     */
    private int connectionTimeout;

    /**
     * The context is kept for resource lookups in getCountryCode and getCountryDialCodePosition.
     * The server address should start with https, because POSTRequest casts each connection to
     * HttpsURLConnection.
     */
    public API(Context c, String server_address, int connection_timeout){
        context = c;
        token = c.getString(R.string.server_token);
        key = c.getString(R.string.server_key);
        server_url = server_address + "/online/";
        connectionTimeout = connection_timeout;
        telephonyManager = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Opens the URL, reads its content stream and decodes it into a Bitmap, blocking the calling
     * thread. Any exception gives null, including a bad URL, an I/O error, or
     * NetworkOnMainThreadException when called on the main thread. BitmapFactory also returns null
     * when the bytes are not a decodable image, so callers must check for null either way.
     */
    public static Bitmap loadImageFromWebOperations(String url) {
        try {

            return BitmapFactory.decodeStream((InputStream)new URL(url).getContent());

        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Each country_codes entry is split on commas: field 0 is used as the dial code and field 1 as
     * the country ISO code. With an entry such as "44,GB" this method yields "+44". Results keep
     * the resource order, so an index here matches the same index in getCountries and the position
     * from getCountryDialCodePosition. An entry with no comma would throw
     * ArrayIndexOutOfBoundsException in getCountries and in the lookups below.
     */
    public String[] getCountryCodes(Context c){
        String[] result = new String[c.getResources().getStringArray(R.array.country_codes).length];

        int i=0;
        for(String s : c.getResources().getStringArray(R.array.country_codes)){
            result[i] = "+"+s.split(",")[0];
            i++;
        }

        return result;
    }

    /**
     * Returns field 1 of each entry exactly as stored, without the trim that the SIM lookups
     * apply, so any spaces in the resource show up in this list.
     */
    public String[] getCountries(Context c){
        String[] result = new String[c.getResources().getStringArray(R.array.country_codes).length];

        int i=0;
        for(String s : c.getResources().getStringArray(R.array.country_codes)){
            result[i] = s.split(",")[1];
            i++;
        }

        return result;
    }

    /**
     * Without the phone-state permission, getLine1Number throws SecurityException, and this method
     * turns that into an empty string.
     */
    public String getPhoneNumber(){
        try {
            return telephonyManager.getLine1Number();
        } catch (SecurityException e) {
            return "";
        }
    }

    public String getCountryCode()
    {
        // The SIM ISO code is upper-cased and both sides are trimmed before comparing, so an entry
        // "44, GB" still matches a SIM reporting "gb". The string array is fetched again from
        // resources on every loop pass.
        String iso = telephonyManager.getSimCountryIso().toUpperCase();
        for (int i = 0; i < context.getResources().getStringArray(R.array.country_codes).length; i++) {
            String[] g = context.getResources().getStringArray(R.array.country_codes)[i].split(",");
            if (g[1].trim().equals(iso.trim())) {
                return "+"+g[0];
            }
        }
        // No matching entry yields a bare "+", not null, so callers get a prefix with no digits.
        return "+";
    }

    /**
     * Finds the index of the SIM's country in country_codes, matching the same way as
     * getCountryCode. When nothing matches, the result is 0, which is the same as a match on the
     * first entry, so callers cannot tell the two apart.
     */
    public int getCountryDialCodePosition() {
        int position = 0;

        String iso = telephonyManager.getSimCountryIso().toUpperCase();
        for (int i = 0; i < context.getResources().getStringArray(R.array.country_codes).length; i++) {
            String[] g = context.getResources().getStringArray(R.array.country_codes)[i].split(",");
            if (g[1].trim().equals(iso.trim())) {
                position = i;
                break;
            }
        }

        return position;
    }

    /**
     * Static form of the same lookup that needs only a Context. It returns the dial code without
     * the "+" sign, and null when the SIM country is not in the list, unlike getCountryCode, which
     * returns "+" in that case.
     */
    public static String getCountryDialCode(Context c){
        TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);

        String iso = tm.getSimCountryIso().toUpperCase();
        for(int i = 0 ; i < c.getResources().getStringArray(R.array.country_codes).length; i++){
            String[] g= c.getResources().getStringArray(R.array.country_codes)[i].split(",");
            if(g[1].trim().equals(iso.trim())){
                return g[0];
            }
        }
        return null;
    }

    /**
     * Spaces are removed first, then the rules are tried in order. With country_code "+44": "07700
     * 900123" becomes "+447700900123" by dropping the leading zero; "0044 7700900123" becomes
     * "+447700900123" through the 00 rule; "+447700900123" stays unchanged; and "7700900123"
     * becomes "+447700900123" through the default concatenation. A null phone throws
     * NullPointerException.
     */
    public String formatPhoneNumber(String country_code, String phone){
        phone = phone.replace(" ", "");
        String telefon = country_code+phone;
        // This check only matches when the phone already carries the exact same code string,
        // including the "+". A number starting "00387" has its "00" replaced by "+".
        if(phone.startsWith(country_code)){
            telefon = phone;
        }else if(phone.startsWith("00") && ("+"+phone.substring(2)).startsWith(country_code)){
            telefon = "+"+phone.substring(2);
        }else{
            // Only one leading zero is dropped, and only here. If no branch matches, telefon keeps
            // the plain concatenation set before the checks.
            if(phone.startsWith("0")){
                telefon = country_code+phone.substring(1);
            }
        }

        return telefon;
    }

    /**
     * Compares without regard to case, so "f" and "F" both give the female string. Every value
     * other than F or M, including an empty string, gives the gender_N string, and a null gender
     * throws NullPointerException.
     */
    public String charGenderToString(Context context, String gender) {
        String result;
        if (gender.toUpperCase().equals("F")) {
            result = context.getString(R.string.gender_F);
        } else if (gender.toUpperCase().equals("M")) {
            result = context.getString(R.string.gender_M);
        } else {
            result = context.getString(R.string.gender_N);
        }
        return result;
    }

    public GetBannersResponse GetBanners(String user_id, int countries_groups_id) {
        try {
            // Shared pattern for the remote wrappers below: text values are URL-encoded as UTF-8
            // and ints are sent as plain digits, the reply text is parsed as a JSONObject and
            // handed to ParseJSON. A null string argument makes URLEncoder.encode throw, and a
            // reply that is not a JSON object makes the JSONObject constructor throw. Both cases
            // fall into the catch, which returns an empty GetBannersResponse.
            return new GetBannersResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "getBanners", "user_id=" + URLEncoder.encode(user_id, "utf-8") + "&countries_groups_id=" + String.valueOf(countries_groups_id), connectionTimeout)));
        } catch (Exception ex) {
            return new GetBannersResponse();
        }
    }

    /**
     * Same request fields as GetBanners, but posts to getBanner and parses into the single-banner
     * response type.
     */
    public GetBannerResponse GetBanner(String user_id, int countries_groups_id) {
        try {
            return new GetBannerResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "getBanner", "user_id=" + URLEncoder.encode(user_id, "utf-8") + "&countries_groups_id=" + String.valueOf(countries_groups_id), connectionTimeout)));
        } catch (Exception ex) {
            return new GetBannerResponse();
        }
    }

    /**
     * The banner id goes out as banner_id here, while LogBannerView sends it under the name id.
     */
    public SimpleResponse LogBannerClick(String user_id, int banners_id, int countries_groups_id) {
        try {
            return new SimpleResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "logBannerClick", "user_id=" + URLEncoder.encode(user_id, "utf-8") + "&banner_id=" + String.valueOf(banners_id) + "&countries_groups_id=" + String.valueOf(countries_groups_id), connectionTimeout)));
        } catch (Exception ex) {
            return new SimpleResponse();
        }
    }

    /**
     * The banner id is sent as the id field, and no countries_groups_id is included.
     */
    public SimpleResponse LogBannerView(int banners_id, String user_id) {
        try {
            return new SimpleResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "logBannerView", "user_id=" + URLEncoder.encode(user_id, "utf-8") + "&id=" + String.valueOf(banners_id), connectionTimeout)));
        } catch (Exception ex) {
            return new SimpleResponse();
        }
    }

    /**
     * The phone number is sent as given, so callers should normalize it first, for example with
     * formatPhoneNumber.
     */
    public SimpleResponse UpdatePhoneNumber(String user_id, String phone_number) {
        try {
            return new SimpleResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "updatePhoneNumber", "user_id=" + URLEncoder.encode(user_id, "utf-8") + "&phone_number=" + URLEncoder.encode(phone_number, "utf-8"), connectionTimeout)));
        } catch (Exception ex) {
            return new SimpleResponse();
        }
    }

    /**
     * The coordinates go through String.valueOf(double), so 43.85 is sent as "43.85". Digits, the
     * dot, the minus sign and the exponent letter E need no form encoding, which is why these
     * values are not URL-encoded.
     */
    public GetAvailableCarsResponse GetAvailableCars(String user_id, double lat, double lng) {
        try {
            return new GetAvailableCarsResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "getAvailableCars", "user_id=" + URLEncoder.encode(user_id, "utf-8")+"&lat="+String.valueOf(lat)+"&lng="+String.valueOf(lng), connectionTimeout)));
        } catch (Exception ex) {
            return new GetAvailableCarsResponse();
        }
    }

    public GetCardsResponse GetCards(String user_id) {
        try {
            return new GetCardsResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "getCards", "user_id=" + URLEncoder.encode(user_id, "utf-8"), connectionTimeout)));
        } catch (Exception ex) {
            return new GetCardsResponse();
        }
    }

    /**
     * This call and the next two share one request shape and the GetUpdateApprovalResponse type,
     * and differ only in the endpoint path: a status query, an accept and a decline.
     */
    public GetUpdateApprovalResponse GetUpdateApprovalStatus(String user_id, int services_id) {
        try {
            return new GetUpdateApprovalResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "getApprovalStatus", "services_id="+String.valueOf(services_id)+"&user_id=" + URLEncoder.encode(user_id, "utf-8"), connectionTimeout)));
        } catch (Exception ex) {
            return new GetUpdateApprovalResponse();
        }
    }

    public GetUpdateApprovalResponse AcceptUpdateApproval(String user_id, int services_id) {
        try {
            return new GetUpdateApprovalResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "acceptUpdateApproval", "services_id="+String.valueOf(services_id)+"&user_id=" + URLEncoder.encode(user_id, "utf-8"), connectionTimeout)));
        } catch (Exception ex) {
            return new GetUpdateApprovalResponse();
        }
    }

    public GetUpdateApprovalResponse DeclineUpdateApproval(String user_id, int services_id) {
        try {
            return new GetUpdateApprovalResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "declineUpdateApproval", "services_id="+String.valueOf(services_id)+"&user_id=" + URLEncoder.encode(user_id, "utf-8"), connectionTimeout)));
        } catch (Exception ex) {
            return new GetUpdateApprovalResponse();
        }
    }

    /**
     * Posts to a nested path under the base URL. All three values are URL-encoded, so a null
     * currency or token makes the call return an empty MonriPaymentNewResponse without contacting
     * the server.
     */
    public MonriPaymentNewResponse MonriPrepareTransaction(String merchant_key, String authenticity_token, String currency) {
        try {
            return new MonriPaymentNewResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "monri/prepareTransaction", "merchant_key=" + URLEncoder.encode(merchant_key, "utf-8")+"&authenticity_token="+URLEncoder.encode(authenticity_token, "utf-8")+"&currency="+URLEncoder.encode(currency, "utf-8"), connectionTimeout)));
        } catch (Exception ex) {
            return new MonriPaymentNewResponse();
        }
    }

    /**
     * Returns the card list type rather than a simple status, so callers receive the reply parsed
     * as GetCardsResponse after accepting the share.
     */
    public GetCardsResponse CardShareAccept(String user_id, String user_id2, int cards_id) {
        try {
            return new GetCardsResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "cardShareAccept", "user_id=" + URLEncoder.encode(user_id, "utf-8")+"&user_id2="+URLEncoder.encode(user_id2, "utf-8")+"&cards_id="+String.valueOf(cards_id), connectionTimeout)));
        } catch (Exception ex) {
            return new GetCardsResponse();
        }
    }

    public GetCardsResponse DeleteCard(String user_id, int cards_id) {
        try {
            return new GetCardsResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "cardRemove", "user_id=" + URLEncoder.encode(user_id, "utf-8")+"&cards_id="+String.valueOf(cards_id), connectionTimeout)));
        } catch (Exception ex) {
            return new GetCardsResponse();
        }
    }

    /**
     * Every one of the eight values is a string and is URL-encoded, so a null in any of them, such
     * as a missing pan_token, returns an empty SimpleResponse before any request is made. The
     * parameter brand is sent as card_brand and card_holder as cardholder_name.
     */
    public SimpleResponse VaultCard(String user_id, String order_number, String amount, String currency, String brand, String masked_pan, String card_holder, String pan_token) {
        try {
            return new SimpleResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "vault/monri", "user_id=" + URLEncoder.encode(user_id, "utf-8")+"&order_number="+URLEncoder.encode(order_number, "utf-8")+"&amount="+URLEncoder.encode(amount, "utf-8")+"&currency="+URLEncoder.encode(currency, "utf-8")+"&card_brand="+URLEncoder.encode(brand, "utf-8")+"&masked_pan="+URLEncoder.encode(masked_pan, "utf-8")+"&cardholder_name="+URLEncoder.encode(card_holder, "utf-8")+"&pan_token="+URLEncoder.encode(pan_token, "utf-8"), connectionTimeout)));
        } catch (Exception ex) {
            return new SimpleResponse();
        }
    }

    public GetCardsResponse DeleteCardUser(String user_id, String user_id2, int cards_id) {
        try {
            // user_id2 passes through String.valueOf before encoding, so a null there is sent as
            // the text "null" instead of failing, unlike user_id or the user_id2 of
            // CardShareAccept.
            return new GetCardsResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "cardRemoveUser", "user_id=" + URLEncoder.encode(user_id, "utf-8")+"&cards_id="+String.valueOf(cards_id)+"&user_id2="+URLEncoder.encode(String.valueOf(user_id2), "utf-8"), connectionTimeout)));
        } catch (Exception ex) {
            return new GetCardsResponse();
        }
    }

    public SimpleResponse CardShare(String user_id, String user_phone_number, int cards_id) {
        try {
            // The other user is identified by phone number here, not by id, and it is sent under
            // the field name phone_number.
            return new SimpleResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "cardShare", "user_id=" + URLEncoder.encode(user_id, "utf-8")+"&phone_number="+URLEncoder.encode(user_phone_number, "utf-8")+"&cards_id="+String.valueOf(cards_id), connectionTimeout)));
        } catch (Exception ex) {
            return new SimpleResponse();
        }
    }

    public SimpleResponse DeleteAccount(String user_id) {
        try {
            return new SimpleResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "deleteUser", "user_id=" + URLEncoder.encode(user_id, "utf-8"), connectionTimeout)));
        } catch (Exception ex) {
            return new SimpleResponse();
        }
    }

    //Updates Destinations array for a service with id in services_id
    public SimpleResponse UpdateDestinations(String user_id, int countries_groups_id, int services_id, List<DestinationAddress> Destinations) {
        try {
            JSONArray destinations = new JSONArray();
            // Each destination is turned into its own JSON object, in list order, and the whole
            // array is URL-encoded into one destinations field. An empty list sends "[]", and a
            // null list throws inside the try and returns an empty SimpleResponse.
            for (DestinationAddress d : Destinations){
                destinations.put(d.getJSONObject());
            }
            return new SimpleResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "updateDestinations", "user_id=" + URLEncoder.encode(user_id, "utf-8")+"&countries_groups_id="+String.valueOf(countries_groups_id)+"&services_id="+String.valueOf(services_id)+"&destinations="+URLEncoder.encode(destinations.toString(), "utf-8"), connectionTimeout)));
        } catch (Exception ex) {
            return new SimpleResponse();
        }
    }

    public GetCardProcessorCredentials GetCardProcessorCredentials(String user_id) {
        try {
            return new GetCardProcessorCredentials().ParseJSON(new JSONObject(POSTRequest(server_url + "getCardProcessorCredentials", "user_id=" + URLEncoder.encode(user_id, "utf-8"), connectionTimeout)));
        } catch (Exception ex) {
            return new GetCardProcessorCredentials();
        }
    }

    public SimpleResponse UpdatePayment(String user_id, Service service)
    {
        try {
            // Reads every payment field from the Service object. A null payment_method or voucher
            // there makes URLEncoder.encode throw, so the update is never sent.
            return new SimpleResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "updatePaymentMethod", "user_id=" + URLEncoder.encode(user_id, "utf-8")+"&payment_method="+URLEncoder.encode(service.payment_method, "utf-8")+"&cards_id="+String.valueOf(service.cards_id)+"&countries_groups_id="+String.valueOf(service.countries_groups_id)+"&services_id="+String.valueOf(service.services_id)+"&voucher="+URLEncoder.encode(service.voucher, "utf-8")+"&partners_id="+String.valueOf(service.partners_id), connectionTimeout)));
        } catch (Exception ex) {
            return new SimpleResponse();
        }
    }

    public SimpleResponse UpdatePushID(String user_id, String push_id)
    {
        try {
            return new SimpleResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "updatePushID", "user_id=" + URLEncoder.encode(user_id, "utf-8")+"&push_id="+URLEncoder.encode(push_id, "utf-8"), connectionTimeout)));
        } catch (Exception ex) {
            return new SimpleResponse();
        }
    }

    public GetCancelReasonsResponse GetCancelReasons(int countries_groups_id)
    {
        try {
            // This request carries no user id; the reasons depend only on the country group.
            return new GetCancelReasonsResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "getCancelReasons", "countries_groups_id="+String.valueOf(countries_groups_id), connectionTimeout)));
        } catch (Exception ex) {
            return new GetCancelReasonsResponse();
        }
    }

    public SimpleResponse SetCancelReason(int services_id, String reason)
    {
        try {
            // The reason text is URL-encoded, so line breaks and ampersands in free-typed input
            // reach the server intact.
            return new SimpleResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "setCancelReason", "services_id="+String.valueOf(services_id)+"&reason="+URLEncoder.encode(reason, "utf-8"), connectionTimeout)));
        } catch (Exception ex) {
            return new SimpleResponse();
        }
    }

    public CalculatePriceResponse CalculatePrice(String user_id, int countries_groups_id, NewServiceHolder holder)
    {
        try {
            // The price request takes the origin as address, house number and city, and the
            // destinations as the JSON from holder.getDestinationsJSON(). Unlike RegisterService
            // it sends no coordinates. Every text field of the holder must be non-null, otherwise
            // the result is an empty CalculatePriceResponse.
            return new CalculatePriceResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "calculatePrice", "countries_groups_id="+String.valueOf(countries_groups_id)+"&from_address="+URLEncoder.encode(holder.from_address, "utf-8")+"&from_house_no="+URLEncoder.encode(holder.from_house_no, "utf-8")+"&from_city="+URLEncoder.encode(holder.from_city, "utf-8")+"&destinations="+URLEncoder.encode(holder.getDestinationsJSON().toString(), "utf-8")+"&voucher="+URLEncoder.encode(holder.voucher, "utf-8")+"&user_id="+URLEncoder.encode(user_id, "utf-8"), connectionTimeout)));
        } catch (Exception ex) {
            return new CalculatePriceResponse();
        }
    }

    public ServiceStatusResponse GetServiceStatus(String user_id, int services_id)
    {
        try {
            // Parses into ServiceStatusResponse, whose Story entries are what LogStoryView and
            // LogStoryClick take later.
            return new ServiceStatusResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "getServiceStatus", "user_id=" + URLEncoder.encode(user_id, "utf-8")+"&services_id="+String.valueOf(services_id), connectionTimeout)));
        } catch (Exception ex) {
            return new ServiceStatusResponse();
        }
    }

    /**
     * The result is only a SimpleResponse; what counts as a valid voucher comes from the server's
     * reply.
     */
    public SimpleResponse ValidateVoucher(String user_id, int countries_groups_id, String voucher)
    {
        try {
            return new SimpleResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "validateVoucher", "user_id=" + URLEncoder.encode(user_id, "utf-8")+"&countries_groups_id="+String.valueOf(countries_groups_id)+"&voucher="+URLEncoder.encode(voucher, "utf-8"), connectionTimeout)));
        } catch (Exception ex) {
            return new SimpleResponse();
        }
    }

    public SimpleResponse RateDriver(String user_id, int services_id, int rating, String rating_comment)
    {
        try {
            // The rating int is sent as is, with no range check on this side, and the comment is
            // sent as the comment field.
            return new SimpleResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "rateDriver", "user_id=" + URLEncoder.encode(user_id, "utf-8")+"&services_id="+String.valueOf(services_id)+"&rating="+String.valueOf(rating)+"&comment="+URLEncoder.encode(rating_comment, "utf-8"), connectionTimeout)));
        } catch (Exception ex) {
            return new SimpleResponse();
        }
    }

    /**
     * Maps one-letter payment codes without regard to case: G to cash, K to cards, C to corporate
     * and S to saldo. Any other code gives an empty string, not a fallback label, and a null code
     * throws NullPointerException.
     */
    public String PaymentToString(Context c, String payment_method) {
        String result = "";
        if (payment_method.toUpperCase().equals("G")) {
            result = c.getString(R.string.payment_type_cash);
        } else if (payment_method.toUpperCase().equals("K")) {
            result = c.getString(R.string.payment_type_cards);
        } else if (payment_method.toUpperCase().equals("C")) {
            result = c.getString(R.string.payment_type_corporate);
        } else if (payment_method.toUpperCase().equals("S")) {
            result = c.getString(R.string.payment_type_saldo);
        }
        return result;
    }


    public SimpleResponse CancelService(String user_id, int countries_groups_id, int services_id)
    {
        try {
            // Cancelling sends the user, country group and service ids; a reason is recorded
            // through the separate SetCancelReason call.
            return new SimpleResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "cancelService", "user_id=" + URLEncoder.encode(user_id, "utf-8")+"&countries_groups_id="+String.valueOf(countries_groups_id)+"&services_id="+String.valueOf(services_id), connectionTimeout)));
        } catch (Exception ex) {
            return new SimpleResponse();
        }
    }



    public GetGroupsResponse GetGroups(String user_id) {
        try {
            // Assigned to a local before returning, but it behaves like the inline wrappers above:
            // any failure gives an empty GetGroupsResponse.
            GetGroupsResponse result = new GetGroupsResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "getGroups", "user_id=" + URLEncoder.encode(user_id, "utf-8"), connectionTimeout)));
            return result;
        } catch (Exception ex) {
            return new GetGroupsResponse();
        }
    }

    public SimpleResponse RequestDriverPosition(String user_id, int countries_groups_id, String first_name, String last_name, String phone_number, String email){
        try {
            // Posts to requestDriverEmployment. All five text fields are URL-encoded, so each must
            // be non-null for the request to go out.
            SimpleResponse result = new SimpleResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "requestDriverEmployment", "user_id=" + URLEncoder.encode(user_id, "utf-8") + "&countries_groups_id="+String.valueOf(countries_groups_id)+"&first_name="+URLEncoder.encode(first_name, "utf-8")+"&last_name="+URLEncoder.encode(last_name, "utf-8")+"&phone_number="+URLEncoder.encode(phone_number, "utf-8")+"&email="+URLEncoder.encode(email, "utf-8"), connectionTimeout)));
            return result;
        } catch (Exception ex) {
            return new SimpleResponse();
        }
    }

    public GetCityContactsResponse GetCityContacts(String user_id) {
        try {
            GetCityContactsResponse result = new GetCityContactsResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "getContactsForCity", "user_id=" + URLEncoder.encode(user_id, "utf-8"), connectionTimeout)));
            return result;
        } catch (Exception ex) {
            return new GetCityContactsResponse();
        }
    }

    public GetPromotionsResponse GetPromotions(String user_id, int countries_groups_id) {
        try {
            // Same two fields as GetBanners, parsed into GetPromotionsResponse.
            GetPromotionsResponse result = new GetPromotionsResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "getPromotions", "user_id=" + URLEncoder.encode(user_id, "utf-8") + "&countries_groups_id=" + String.valueOf(countries_groups_id), connectionTimeout)));
            return result;
        } catch (Exception ex) {
            return new GetPromotionsResponse();
        }
    }

    public GetPraisEndComplaintsTypesResponse GetPraiseAndComplaintsResponse(int countries_groups_id) {
        try {
            // Needs only the country group id, so it can be called before any user is known.
            GetPraisEndComplaintsTypesResponse result = new GetPraisEndComplaintsTypesResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "getPraiseAndComplaintTypes", "countries_groups_id="+String.valueOf(countries_groups_id), connectionTimeout)));
            return result;
        } catch (Exception ex) {
            return new GetPraisEndComplaintsTypesResponse();
        }
    }

    public SimpleContentResponse GetTermsAndConditions(int countries_groups_id) {
        try {
            SimpleContentResponse result = new SimpleContentResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "getTermsAndConditions", "countries_groups_id="+String.valueOf(countries_groups_id), connectionTimeout)));
            return result;
        } catch (Exception ex) {
            return new SimpleContentResponse();
        }
    }

    public SimpleResponse LogPraiseAndComplaint(String user_id, int services_id, int countries_groups_id, int praise_and_complaint_types_id, String content) {
        try {
            // The type id goes out as type_id and the free text as text, URL-encoded.
            SimpleResponse result = new SimpleResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "logPraiseAndComplaint", "user_id=" + URLEncoder.encode(user_id, "utf-8") + "&services_id="+String.valueOf(services_id)+"&countries_groups_id="+String.valueOf(countries_groups_id)+"&type_id="+String.valueOf(praise_and_complaint_types_id)+"&text="+URLEncoder.encode(content, "utf-8"), connectionTimeout)));
            return result;
        } catch (Exception ex) {
            return new SimpleResponse();
        }
    }

    public GetMyServicesResponse GetMyServices(String user_id){
        try {
            GetMyServicesResponse result = new GetMyServicesResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "getMyServices", "user_id=" + URLEncoder.encode(user_id, "utf-8"), connectionTimeout)));
            return result;
        } catch (Exception ex) {
            return new GetMyServicesResponse();
        }
    }

    public GetFavoritesResponse DeleteFavorite(String user_id, int favorite_id){
        try{
            // Add, update and delete of favorites all parse the reply as GetFavoritesResponse, so
            // one response-handling path on the caller's side covers all three.
            GetFavoritesResponse result = new GetFavoritesResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "favoriteDelete", "user_id=" + URLEncoder.encode(user_id, "utf-8")+"&favorite_id="+String.valueOf(favorite_id), connectionTimeout)));
            return  result;
        } catch(Exception ex){
            return new GetFavoritesResponse();
        }
    }

    public GetFavoritesResponse AddFavorite(String user_id, String favorite_type, String street, String house_no, String city){
        try{
            GetFavoritesResponse result = new GetFavoritesResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "favoriteAdd", "user_id=" + URLEncoder.encode(user_id, "utf-8")+"&favorite_type="+ URLEncoder.encode(favorite_type, "utf-8")+"&street="+URLEncoder.encode(street, "utf-8")+"&house_no="+URLEncoder.encode(house_no, "utf-8")+"&city="+URLEncoder.encode(city, "utf-8"), connectionTimeout)));
            return  result;
        } catch(Exception ex){
            return new GetFavoritesResponse();
        }
    }

    public GetFavoritesResponse UpdateFavorite(String user_id, int favorite_id, String favorite_type, String street, String house_no, String city){
        try{
            // Carries the same address fields as AddFavorite plus favorite_id, which is sent last.
            GetFavoritesResponse result = new GetFavoritesResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "favoriteUpdate", "user_id=" + URLEncoder.encode(user_id, "utf-8")+"&favorite_type="+ URLEncoder.encode(favorite_type, "utf-8")+"&street="+URLEncoder.encode(street, "utf-8")+"&house_no="+URLEncoder.encode(house_no, "utf-8")+"&city="+URLEncoder.encode(city, "utf-8")+"&favorite_id="+String.valueOf(favorite_id), connectionTimeout)));
            return  result;
        } catch(Exception ex){
            return new GetFavoritesResponse();
        }
    }

    public GDPRResponse GetGDPR(String user_id){
        try{
            // The consent flags read here are written back through ApplyGDPR.
            GDPRResponse result = new GDPRResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "getGDPR", "user_id=" + URLEncoder.encode(user_id, "utf-8"), connectionTimeout)));
            return  result;
        } catch(Exception ex){
            return new GDPRResponse();
        }
    }



    public GeoCodeResponse GeoCode(String street, String house_no, String city){
        try{
            // Sends only street, house number and city, with no user or country group.
            GeoCodeResponse result = new GeoCodeResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "geoCode", "street="+URLEncoder.encode(street, "utf-8")+"&house_no="+URLEncoder.encode(house_no, "utf-8")+"&city="+URLEncoder.encode(city, "utf-8"), connectionTimeout)));
            return  result;
        } catch(Exception ex){
            return new GeoCodeResponse();
        }
    }



    public SimpleResponse RegisterService(String user_id, NewServiceHolder newService)
    {
        try {
            // The body is built one field at a time, and every text field from the holder is
            // URL-encoded, so any null among them ends in an empty SimpleResponse.
            String params = "user_id="+ URLEncoder.encode(user_id, "utf-8");
            params += "&from_address="+ URLEncoder.encode(newService.from_address, "utf-8");
            params += "&from_house_no="+ URLEncoder.encode(newService.from_house_no, "utf-8");
            params += "&from_city="+ URLEncoder.encode(newService.from_city, "utf-8");
            params += "&from_lat="+String.valueOf(newService.from_lat);
            params += "&from_lng="+String.valueOf(newService.from_lng);
            params += "&destinations="+URLEncoder.encode(newService.getDestinationsJSON().toString(), "utf-8");
            params += "&countries_groups_id="+String.valueOf(newService.countries_groups_id);
            params += "&passenger_count="+String.valueOf(newService.passenger_count);
            params += "&details="+ URLEncoder.encode(newService.details, "utf-8");
            // The boolean is sent as "1" or "0".
            params += "&is_order="+(newService.is_order ? "1" : "0");
            // This field always carries the same fixed literal, whatever is in newService.
            params += "&order_time_arrival="+ URLEncoder.encode("00:00:00 01.01.2010", "utf-8");
            params += "&partners_id="+String.valueOf(newService.partners_id);
            params += "&price="+String.valueOf(newService.price);
            params += "&voucher="+ URLEncoder.encode(newService.voucher, "utf-8");
            params += "&cards_id="+String.valueOf(newService.cards_id);
            // payment_method is appended without URL-encoding, so it must already be a value that
            // is safe in a form body, such as the one-letter codes PaymentToString handles.
            params += "&payment_method="+newService.payment_method;
            params += "&services_types_id="+String.valueOf(newService.services_types_id);

            SimpleResponse result = new SimpleResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "registerService", params, connectionTimeout)));
            return  result;

        } catch (Exception ex) {
            return new SimpleResponse();
        }
    }

    public AutoCompleteResponse AutoComplete(int countries_groups_id, String query){
        try{
            // Each call sends a full request. Calling this on every keystroke means one blocking
            // POST per character, each bound by connectionTimeout.
            AutoCompleteResponse result = new AutoCompleteResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "autoCompleteStreetPOI", "countries_groups_id="+String.valueOf(countries_groups_id)+"&query="+ URLEncoder.encode(query, "utf-8"), connectionTimeout)));
            return result;
        } catch (Exception ex){
            return new AutoCompleteResponse();
        }
    }



    public PhoneNumberValidationResponse CheckIfPhoneNumberExists(String phone_number) {
        try {
            // Sends only the phone number, with no user id, so it can run before registration; the
            // number is passed through unchanged.
            PhoneNumberValidationResponse result = new PhoneNumberValidationResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "checkUserPhoneNumber", "phone_number=" + URLEncoder.encode(phone_number, "utf-8"), connectionTimeout)));
            return result;
        } catch(Exception ex){
            return new PhoneNumberValidationResponse();
        }
    }

    public SimpleResponse ApplyGDPR(String user_id, boolean can_send_newsletter, boolean can_send_sevice_end, boolean can_send_push, boolean can_be_contacted_by_driver){
        try{
            // Each boolean is sent as "1" or "0". The fourth parameter is sent under the field
            // name can_send_service_end.
            SimpleResponse result = new SimpleResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "applyGDPR", "user_id=" + URLEncoder.encode(user_id, "utf-8")+"&can_send_newsletter="+(can_send_newsletter ? "1" : "0")+"&can_send_service_end="+(can_send_sevice_end ? "1" : "0")+"&can_send_push="+(can_send_push ? "1" : "0")+"&can_be_contacted_by_driver="+(can_be_contacted_by_driver ? "1" : "0"), connectionTimeout)));
            return  result;
        } catch(Exception ex){
            return new SimpleResponse();
        }
    }

    public SimpleResponse SendLoginSMS(String user_id) {
        try {
            // Sends only the user id.
            SimpleResponse result = new SimpleResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "sendLoginSMS", "user_id="+ URLEncoder.encode(user_id, "utf-8"), connectionTimeout)));
            return result;

        } catch (Exception ex) {
            return new SimpleResponse();
        }
    }

    public SimpleResponse LogStoryView(String user_id, ServiceStatusResponse.Story story, int services_id){
        try {
            // The story's id is sent as campaign_id and its media_id as media_id. A null story
            // throws inside the try and returns an empty SimpleResponse.
            SimpleResponse result = new SimpleResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "logStoryView", "user_id="+URLEncoder.encode(user_id, "utf-8")+"&campaign_id="+String.valueOf(story.id)+"&media_id="+String.valueOf(story.media_id)+"&services_id="+String.valueOf(services_id), connectionTimeout)));
            return result;

        } catch (Exception ex) {
            return new SimpleResponse();
        }
    }

    public SimpleResponse LogStoryClick(String user_id, ServiceStatusResponse.Story story, int services_id){
        try {
            // Same fields as LogStoryView, posted to logStoryClick.
            SimpleResponse result = new SimpleResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "logStoryClick", "user_id="+URLEncoder.encode(user_id, "utf-8")+"&campaign_id="+String.valueOf(story.id)+"&media_id="+String.valueOf(story.media_id)+"&services_id="+String.valueOf(services_id), connectionTimeout)));
            return result;

        } catch (Exception ex) {
            return new SimpleResponse();
        }
    }

    public SimpleResponse LogPromotionsClick(String user_id, int promotion_id)
    {
        try {
            // The promotion id goes out under the plain field name id.
            SimpleResponse result = new SimpleResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "promotionClick", "user_id="+URLEncoder.encode(user_id, "utf-8")+"&id="+String.valueOf(promotion_id), connectionTimeout)));
            return result;

        } catch (Exception ex) {
            return new SimpleResponse();
        }
    }

    public static void closeApplication(){
        // Kills the current process at once, so no Activity or Service lifecycle callbacks such as
        // onDestroy run, and any work still in progress is lost.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static double Round(double Rval, int Rpl) {
        if(Rpl < 0) {
            throw new IllegalArgumentException();
        }
        // new BigDecimal(double) keeps the exact binary value, so HALF_UP applies to that value
        // rather than to the decimal the caller wrote. Round(2.675, 2) gives 2.67, because 2.675
        // is stored as slightly less than 2.675. A negative number of places is rejected with
        // IllegalArgumentException.
        return new BigDecimal(Rval).setScale(Rpl, RoundingMode.HALF_UP).doubleValue();
    }

    // Random string of 0 to 5 printable ASCII characters
    public String RandomString(){
        Random rand = new Random();
        StringBuilder string = new StringBuilder();
        // nextInt(6) picks the length from 0 to 5 inclusive, so an empty string is a normal
        // result.
        int n = rand.nextInt(6);
        // Each char code is 32 plus a value from 0 to 95, so codes run from 32 through 127. The
        // Random is not seeded, so results differ from call to call.
        for (int i = 0; i < n; i++) string.append((char) (rand.nextInt(96) + 32));

        return string.toString();
    }

    public  SimpleResponse ResendAuthSMS(String user_id) {
        try {
            // Sends only the user id to resendAuthSMS.
            SimpleResponse result = new SimpleResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "resendAuthSMS", "user_id="+ URLEncoder.encode(user_id, "utf-8"), connectionTimeout)));
            return result;

        } catch (Exception ex) {
            return new SimpleResponse();
        }
    }

    public SimpleResponse RequestCorporateAccount(String user_id) {
        try {
            // Sends only the user id; the reply is a plain SimpleResponse.
            SimpleResponse result = new SimpleResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "requestCorporateAccount", "user_id="+ URLEncoder.encode(user_id, "utf-8"), connectionTimeout)));
            return result;

        } catch (Exception ex) {
            return new SimpleResponse();
        }
    }

    public GetUserResponse LoginWithPin(String user_id, String pin) {
        try {
            // The PIN goes out as auth_pin, the same field name AuthenticateSMS uses, but this
            // call posts to logInWithPin.
            GetUserResponse result = new GetUserResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "logInWithPin", "user_id="+ URLEncoder.encode(user_id, "utf-8")+"&auth_pin="+ URLEncoder.encode(pin, "utf-8"), connectionTimeout)));
            return result;

        } catch (Exception ex) {
            return new GetUserResponse();
        }
    }

    public GetUserResponse UpdateUser(String user_id, String first_name, String last_name, String e_mail, String phone_number, String gender, String date_of_birth) {
        try {
            // Every profile field is URL-encoded, so each must be non-null, including gender and
            // date_of_birth. The date is sent in whatever format the caller passes.
            GetUserResponse result = new GetUserResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "updateUser", "user_id="+ URLEncoder.encode(user_id, "utf-8")+"&first_name="+ URLEncoder.encode(first_name, "utf-8")+"&last_name="+ URLEncoder.encode(last_name, "utf-8")+"&email="+ URLEncoder.encode(e_mail, "utf-8")+"&phone_number="+ URLEncoder.encode(phone_number, "utf-8")+"&gender="+ URLEncoder.encode(gender, "utf-8")+"&date_of_birth="+ URLEncoder.encode(date_of_birth, "utf-8"), connectionTimeout)));
            return result;

        } catch (Exception ex) {
            return new GetUserResponse();
        }
    }

    public GetUserResponse AuthenticateSMS(String user_id, String pin) {
        try {
            // Shares its request shape with LoginWithPin but posts to authSMS.
            GetUserResponse result = new GetUserResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "authSMS", "user_id="+ URLEncoder.encode(user_id, "utf-8")+"&auth_pin="+ URLEncoder.encode(pin, "utf-8"), connectionTimeout)));
            return result;

        } catch (Exception ex) {
            // The only wrapper that logs its failure before returning the empty response.
            Log.e("Cammeo", ex.getMessage());
            return new GetUserResponse();
        }
    }

    public GetUserResponse RegisterUser(String phone_number, String first_name, String last_name, String email, String referral) {
        try {
            // The body is assembled into a local first; it carries no user id, because the user is
            // identified by phone number here.
            String params = "phone_number="+ URLEncoder.encode(phone_number, "utf-8")+"&first_name="+URLEncoder.encode(first_name, "utf-8")+"&last_name="+URLEncoder.encode(last_name, "utf-8")+"&email="+URLEncoder.encode(email, "utf-8")+"&referral="+URLEncoder.encode(referral, "utf-8");
            GetUserResponse result = new GetUserResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "registerUser", params, connectionTimeout)));
            return result;

        } catch (Exception ex) {
            return new GetUserResponse();
        }
    }

    public GetUserResponse GetUser(String user_id) {
        try {
            // Fetches the user record; like every other wrapper, it returns an empty
            // GetUserResponse on any failure.
            GetUserResponse result = new GetUserResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "getUser", "user_id="+ URLEncoder.encode(user_id, "utf-8"), connectionTimeout)));
            return result;

        } catch (Exception ex) {
            return new GetUserResponse();
        }
    }

    public GetUserResponse AppBoot(String user_id, double lat, double lng) {
        try {
            // Sends the user id together with the current coordinates and parses the reply as the
            // same user response that GetUser returns.
            GetUserResponse result = new GetUserResponse().ParseJSON(new JSONObject(POSTRequest(server_url + "appBoot", "user_id="+ URLEncoder.encode(user_id, "utf-8")+"&lat="+String.valueOf(lat)+"&lng="+String.valueOf(lng), connectionTimeout)));
            return result;

        } catch (Exception ex) {
            return new GetUserResponse();
        }
    }

    /**
     * Sends params as a POST body and returns the reply text, or the fixed connection-error JSON
     * if any step throws. The fallback is itself valid JSON, so wrappers can still build a
     * JSONObject from it and hand it to ParseJSON.
     */
    private String POSTRequest(String address, String params, int timeout) {
        URL url;
        // Assigned before the try so that the catch block can leave it in place; it is only
        // replaced after the whole reply has been read.
        String response = "{\"response\":\"connection-error\"}";
        // This sets a JVM-wide system property on every call, turning off HTTP keep-alive for the
        // whole process and not just for this connection.
        System.setProperty("http.keepAlive", "false");

        try {

            url = new URL(address);
            // An address that does not start with https produces a plain HttpURLConnection, and
            // the cast throws ClassCastException, which the catch turns into the fallback reply.
            HttpsURLConnection conn = (HttpsURLConnection)url
                    .openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // The fixed user-agent and platform headers are sent on every request, followed by the
            // token and key loaded in the constructor.
            conn.setRequestProperty("user-agent", "navigator");
            conn.setRequestProperty("api-platform", "android");
            conn.setRequestProperty("token", token);
            conn.setRequestProperty("key", key);

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            // writeBytes keeps only the low byte of each char, which leaves ASCII text unchanged;
            // the URL-encoding done by callers turns other characters into ASCII escapes first.
            dos.writeBytes(params);
            dos.flush();
            dos.close();

            // getInputStream throws on an HTTP error status, so a server error reply is replaced
            // by the fallback rather than returned. The reader uses the platform default charset.
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer resp = new StringBuffer();

            String line;
            // readLine drops line breaks, so a reply spread over several lines is joined with no
            // separators, which a JSON parser still accepts.
            while ((line = rd.readLine()) != null) {
                resp.append(line);
            }
            rd.close();

            response = resp.toString();
        } catch (Exception e) {
        }

        // Returns either the full reply text or the fallback, never null.
        return response;
    }
}
