/*
 * Turns JSON from payment replies into PaymentResponse objects, one per JSON object. Each response
 * is created empty, and its populate method then fills it from the object.
 */
package com.norretra.monetbil.android.utils;

import com.norretra.monetbil.android.PaymentResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parser {

    public static class PaymentResult {

        /**
         * Elements that are not JSON objects throw JSONException and are skipped, so the list can
         * be shorter than the array; an empty array gives an empty list.
         */
        public static List<PaymentResponse> parse(JSONArray jsonArray){
            List<PaymentResponse>  items = new ArrayList<>();
            for(int i=0; i < jsonArray.length(); i++){
                try {
                    JSONObject o = jsonArray.getJSONObject(i);
                    PaymentResponse paymentResponse = new PaymentResponse();
                    paymentResponse.populate(o);
                    items.add(paymentResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return items;
        }

        public static PaymentResponse parse(JSONObject jsonObject){
            PaymentResponse paymentResponse = new PaymentResponse();
            paymentResponse.populate(jsonObject);
            return paymentResponse;
        }
    }
}
