/*
 * Holds the settings for one payment request: service credentials, amount, references, customer
 * details, callback URLs and display flags, filled in through setters that mostly return the
 * object for chaining. startPayment packs the whole object into an Intent extra and launches an
 * activity. The object crosses that boundary as a Parcelable, so writeToParcel and the Parcel
 * constructor must read and write the same fields in the same order. setDebug_mode also changes
 * Debugger's setting, not just this object's.
 */
package com.norretra.monetbil.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.app.ActivityCompat;

import com.norretra.monetbil.android.utils.Debugger;

public class PaymentRequest implements Parcelable {

    /**
     * Key under which startPayment stores this object as an Intent extra; the receiving activity
     * must read the extra with this exact string.
     */
    public static final String PACKAGE="com.norretra.monetbil.android.PaymentRequest";

    public String service_key,
            service_secret,
            item_ref,
            currency,
            payment_ref,
            country,
            phonenumber,
            locale,
            user,
            first_name,
            last_name,
            email,
            return_url,
            notify_url,logo,
            payment_listener;
    /**
     * Defaults apply only to objects built with the String constructor; the Parcel constructor
     * overwrites all three from the stream.
     */
    public boolean phone_lock=false, debug_mode = false,show_toast=true;
    public int amount;

    /**
     * Every other string field stays null until its setter runs, and amount stays 0; null strings
     * still survive writeString and readString.
     */
    public PaymentRequest(String service_key){
        this.service_key = service_key;
    }

    public String getService_key() {
        return service_key;
    }

    public PaymentRequest setService_key(String service_key) {
        this.service_key = service_key;
        return this;
    }

    public String getService_secret() {
        return service_secret;
    }

    /**
     * Returns void rather than this, so it cannot sit in a setter chain; setPayment_listener and
     * setDebug_mode behave the same way.
     */
    public void setService_secret(String service_secret) {
        this.service_secret = service_secret;
    }

    public int getAmount() {
        return amount;
    }

    public PaymentRequest setAmount(int amount) {
        this.amount = amount;
        return this;
    }

    public String getItem_ref() {
        return item_ref;
    }

    public PaymentRequest setItem_ref(String item_ref) {
        this.item_ref = item_ref;
        return this;
    }

    public String getCurrency() {
        return currency;
    }

    public PaymentRequest setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public String getPayment_ref() {
        return payment_ref;
    }

    public PaymentRequest setPayment_ref(String payment_ref) {
        this.payment_ref = payment_ref;
        return this;
    }

    public String getCountry() {
        return country;
    }

    public PaymentRequest setCountry(String country) {
        this.country = country;
        return this;
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public PaymentRequest setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
        return this;
    }

    public boolean isPhone_lock() {
        return phone_lock;
    }

    public PaymentRequest setPhone_lock(boolean phone_lock) {
        this.phone_lock = phone_lock;
        return this;
    }

    public String getLocale() {
        return locale;
    }

    public PaymentRequest setLocale(String locale) {
        this.locale = locale;
        return this;
    }

    public String getUser() {
        return user;
    }

    public PaymentRequest setUser(String user) {
        this.user = user;
        return this;
    }

    public String getFirst_name() {
        return first_name;
    }

    public PaymentRequest setFirst_name(String first_name) {
        this.first_name = first_name;
        return this;
    }

    public String getLast_name() {
        return last_name;
    }

    public PaymentRequest setLast_name(String last_name) {
        this.last_name = last_name;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public PaymentRequest setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getReturn_url() {
        return return_url;
    }

    public PaymentRequest setReturn_url(String return_url){
        this.return_url = return_url;
        return this;
    }

    public String getNotify_url() {
        return notify_url;
    }

    public PaymentRequest setNotify_url(String notify_url) {
        this.notify_url = notify_url;
        return this;
    }


    public String getLogo() {
        return logo;
    }

    public PaymentRequest setLogo(String logo) {
        this.logo = logo;
        return this;
    }

    public String getPayment_listener() {
        return payment_listener;
    }

    /**
     * Keeps only the class's fully qualified name, so it can travel in the parcel as a plain
     * string; a null argument throws NullPointerException here.
     */
    public void setPayment_listener(Class listener){
        this.payment_listener = listener.getName();
    }

    public boolean isDebug_mode() {
        return debug_mode;
    }

    public void setDebug_mode(boolean debug_mode) {
        // Passes the flag to Debugger before storing it; only the field is written to the parcel,
        // so the receiving side gets the field value.
        Debugger.setDebugModeEnabled(debug_mode);
        this.debug_mode = debug_mode;
    }

    public boolean isShow_toast() {
        return show_toast;
    }

    /**
     * Named differently from the other setters but, like most of them, returns this for chaining.
     */
    public PaymentRequest showToastMessage(boolean show_toast) {
        this.show_toast = show_toast;
        return this;
    }

    /**
     * Both Intent creation and the launch sit inside one try, so any exception is handed to
     * Debugger.printStackTrace and the caller gets no error.
     */
    public void startPayment(Activity context){
        try {
            Bundle bundle = new Bundle();
            Intent intent = new Intent(context, MonetbilActivity.class);
            // Adding the extra lets the Intent write this object through writeToParcel when the
            // activity is started.
            intent.putExtra(PACKAGE,this);
            // The options Bundle passed here is empty.
            ActivityCompat.startActivity(context, intent,bundle);
        }catch (Exception e){
            Debugger.printStackTrace(e);
        }
    }

    /**
     * Reads fields positionally in exactly the order writeToParcel writes them; a mismatch would
     * shift every later value.
     */
    public PaymentRequest(Parcel in) {
        service_key = in.readString();
        service_secret = in.readString();
        amount = in.readInt();
        item_ref = in.readString();
        currency = in.readString();
        payment_ref = in.readString();
        country = in.readString();
        phonenumber = in.readString();
        // Booleans travel as single bytes: any nonzero byte becomes true, so the 1 written for
        // true reads back as true and 0 as false.
        phone_lock = in.readByte() != 0;
        locale = in.readString();
        user = in.readString();
        first_name = in.readString();
        last_name = in.readString();
        email = in.readString();
        return_url = in.readString();
        notify_url = in.readString();
        logo = in.readString();
        payment_listener = in.readString();
        debug_mode = in.readByte() !=0;
        show_toast = in.readByte() !=0;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(service_key);
        dest.writeString(service_secret);
        dest.writeInt(amount);
        dest.writeString(item_ref);
        dest.writeString(currency);
        dest.writeString(payment_ref);
        dest.writeString(country);
        dest.writeString(phonenumber);
        dest.writeByte((byte) (phone_lock ? 1 : 0));
        dest.writeString(locale);
        dest.writeString(user);
        dest.writeString(first_name);
        dest.writeString(last_name);
        dest.writeString(email);
        dest.writeString(return_url);
        dest.writeString(notify_url);
        dest.writeString(logo);
        dest.writeString(payment_listener);
        dest.writeByte((byte) (debug_mode ? 1 : 0));
        dest.writeByte((byte) (show_toast ? 1 : 0));
    }

    /**
     * Android uses this static CREATOR to rebuild requests from a parcel; createFromParcel
     * delegates to the Parcel constructor, and newArray returns an array whose slots are all null.
     */
    public static final Creator<PaymentRequest> CREATOR = new Creator<PaymentRequest>() {
        @Override
        public PaymentRequest createFromParcel(Parcel in) {
            return new PaymentRequest(in);
        }

        @Override
        public PaymentRequest[] newArray(int size) {
            return new PaymentRequest[size];
        }
    };
}
