/*
 * Wraps two signed POST calls to the gift service: one fetches the gift list for a game id and one
 * claims a gift. Both run asynchronously through ApiRequestBody. Results are reported through
 * CallbackDispatcher by event name and key, so callers pass in the success and error event names
 * they listen for instead of a callback object.
 */
package cn.sy233;

import android.content.Context;
import cn.sy233.ApiRequestBody.RequestBuilder;

import cn.sy233.sdk.usercenter.model.GiftCode;
import cn.sy233.sdk.usercenter.model.GiftParser;

public class GiftApi {
    private static GiftApi instance;
    private Context context;


    private GiftApi(Context context) {
        this.context = context;
    }

    /**
     * Stores the application context instead of the caller's context, so the singleton does not
     * hold on to an activity. The context from the first call is the one kept.
     */
    public static synchronized GiftApi getInstance(Context context) {
        if (instance == null) {
            synchronized (PayController.class) {
                if (instance == null) {
                    instance = new GiftApi(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public void fetchGifts(final String key, String gameId, final String successEvent, final String errorEvent) {
        String url = "https://api.gamesdk.example/sdk/game/gifts";

        RequestBuilder builder = new RequestBuilder()
                .postSigned()
                .setUrl(url)
                .setTag(url);

        builder.addParam("sonid", gameId);

        ApiRequestBody request = builder.build(); //构建一个请求对象
        // The class passed last tells the request how to parse the body, and onSuccess casts
        // response.data to that same type.
        request.enqueueWithType(new HttpCallback() {
            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().dispatch(errorEvent, key, true, code, message);
            }

            @Override
            public void onSuccess(int code, HttpResponse response) {
                GiftParser giftParser = (GiftParser) response.data;
                // Only the parsed gift list is dispatched, not the parser object.
                CallbackDispatcher.getInstance().dispatch(successEvent, key, true, giftParser.gifts);
            }
        }, GiftParser.class);
    }

    public void receiveGift(final String key, String giftId, String gameId, final int position, final String successEvent, final String errorEvent) {
        String url = "https://api.gamesdk.example/sdk/game/giftreceive";

        RequestBuilder builder = new RequestBuilder()
                .postSigned()
                .setUrl(url)
                .setTag(url);
        builder.addParam("giftId", giftId);
        builder.addParam("sonid", gameId);

        ApiRequestBody request = builder.build(); //构建一个请求对象
        request.enqueueWithType(new HttpCallback() {
            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().dispatch(errorEvent, key, true, code, message);
            }

            @Override
            public void onSuccess(int code, HttpResponse response) {
                // The caller's position is sent back with the parsed code, so the receiver knows
                // which row the claim was for.
                CallbackDispatcher.getInstance().dispatch(successEvent, key, true, response.data, position);
            }
        }, GiftCode.class);
    }
}
