/*
 * Caches the user information returned by GetUserInfoRequest for a set interval and answers ticket
 * queries from that cache. fetchUserInfo either hands the cached object to the caller's
 * AfterAction or sends a new request through TicketApiManager. On success it stores the result and
 * the fetch time; on error it clears the cache. invalidate forces the next call to fetch.
 * findTicketCode and hasAccountTicket search the cached accounts by phone number, so they see data
 * only after a successful fetch.
 */
package com.lanretix.dezilla.http.ticket;

import android.content.Context;

import com.lanretix.dezilla.activity.ticket.TicketBaseFragment;
import com.lanretix.dezilla.common.LogUtil;

import java.util.Date;
import java.util.List;

public class TicketUserResponse {

    private static final String logTag = TicketUserResponse.class.getSimpleName();
    private GetUserInfoResponse userInfo;
    private long lastFetchTime;
    private long cacheIntervalMillis;
    /**
     * Static, so while a fetch from any instance is in flight, every instance's non-forced calls
     * return their cached data until that request finishes.
     */
    private static boolean requesting = false;

    public TicketUserResponse(long cacheIntervalMillis) {
        this.userInfo = null;
        this.lastFetchTime = 0;
        this.cacheIntervalMillis = cacheIntervalMillis;
    }
    /**
     * Zeroing the timestamp puts lastFetchTime + interval in the past, so the next non-forced call
     * fetches again; the cached object itself is kept.
     */
    public void invalidate(){
        lastFetchTime = 0;
    }

    public void fetchUserInfo(Context context, String phoneNumber, boolean force, TicketBaseFragment.AfterAction afterAction) {
        // Example: with an interval of 60000 ms and a fetch at time T, a non-forced call at T +
        // 30000 returns the cached userInfo, which is null if no fetch has succeeded. force skips
        // both the interval check and the in-flight check.
        if (!force && (requesting || lastFetchTime + cacheIntervalMillis > new Date().getTime())) {
            LogUtil.logDebug(logTag, "getResponse: use previously received user information(within the interval time) last:"
                    + lastFetchTime + " interval" + cacheIntervalMillis + " now" + new Date().getTime());
            afterAction.onSuccess(userInfo);
            return;
        }

        // API 呼び出し
        LogUtil.logDebug(logTag, "getResponse: request to fsc new user information");
        // Set before sending and cleared in both callbacks, so it is true only while this request
        // is outstanding.
        requesting = true;
        final GetUserInfoRequest request = new GetUserInfoRequest(phoneNumber, "2");
        TicketApiManager.getInstance().sendRequest(
                context, request, new TicketApiManager.Listener() {
                    // 通信失敗時に呼び出される
                    @Override
                    public void onError(ErrorResponse errorResponse) {
                        LogUtil.logDebug(logTag, "getResponse#onFailed:" + errorResponse);
                        // A failed fetch drops the cached data but leaves lastFetchTime unchanged,
                        // so later calls within the interval receive null.
                        userInfo = null;
                        requesting = false;
                        afterAction.onError(errorResponse);
                    }

                    // 通信完了時に呼び出される
                    @Override
                    public void onSuccess(BaseResponse response) {
                        LogUtil.logDebug(logTag, "getResponse#onComplete:" + response);
                        userInfo = (GetUserInfoResponse) response;
                        requesting = false;
                        // The interval is counted from when the reply arrives, not from when the
                        // request was sent.
                        lastFetchTime = new Date().getTime();
                        afterAction.onSuccess(response);
                    }
                });
    }

    //------------------------------------------
    //  利用チケットの状態取得
    //------------------------------------------

    /**
     * チケットコードを設定することで、一致するアカウントIDがもつチケットの使用状況を特定する
     *
     * @param ticketCode チケットコード
     * @return チケットの使用状況
     */
    public String findTicketCode(String phoneNumber, String ticketCode) {
        List<GetUserInfoResponse.Account> accounts = userInfo.getAccounts();
        if (accounts != null) {
            // Only hyphens are removed: "012-345-6789" becomes "0123456789", which must equal the
            // account's auPhoneNumber exactly.
            String cleanDemarcatedAuPhoneNumber = phoneNumber.replace("-", "");
            for (GetUserInfoResponse.Account account : accounts) {
                if (account != null) {
                    String auPhoneNumber = account.auPhoneNumber;
                    if (auPhoneNumber != null && auPhoneNumber.equals(cleanDemarcatedAuPhoneNumber)) {
                        List<GetUserInfoResponse.Account.Tickets> tickets = account.getTickets();
                        if (tickets != null) {
                            for (GetUserInfoResponse.Account.Tickets ticket : tickets) {
                                try {
                                    // A null entry or a ticket with a null id throws here and is
                                    // skipped by the catch; the first ticket whose id matches
                                    // decides the result.
                                    if (ticket.getTicketId().equals(ticketCode)) {
                                        return ticket.getStatus();
                                    }
                                } catch (Exception e) {
                                    // 不正なチケット情報は無視する
                                }
                            }
                        }
                    }
                }
            }
        }
        // null when no account or no ticket matches.
        return null;
    }

    public boolean hasAccountTicket(String demarcatedAuPhoneNumber) {

        if (userInfo == null) {
            return false;
        }

        List<GetUserInfoResponse.Account> accounts = userInfo.getAccounts();
        if (accounts != null) {
            // Every non-digit is removed, so "(012) 345-6789" also becomes "0123456789".
            String cleanDemarcatedAuPhoneNumber = demarcatedAuPhoneNumber.replaceAll("[^0-9]", "");
            for (GetUserInfoResponse.Account account : accounts) {
                if (account != null) {
                    String auPhoneNumber = account.auPhoneNumber;
                    if (auPhoneNumber != null && auPhoneNumber.equals(cleanDemarcatedAuPhoneNumber)) {
                        List<GetUserInfoResponse.Account.Tickets> tickets = account.getTickets();
                        if (tickets != null) {
                            for (GetUserInfoResponse.Account.Tickets ticket : tickets) {
                                try {
                                    // Returns true at the first ticket of the matching account
                                    // whose status is the literal "0602"; entries with a null
                                    // status are skipped.
                                    if (ticket.getStatus().equals("0602")) {
                                        return true;
                                    }
                                } catch (Exception e) {
                                    // 不正なチケット情報は無視する
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

}
