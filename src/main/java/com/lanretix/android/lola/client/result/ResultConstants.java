/*
 * Holds the shared SyncResult and AsyncResult values that the mappers return, each built once when
 * the class is initialised. Each entry is a category, a numeric error code, a message text and a
 * detail code, and these four parts make up the code string produced by
 * ResultHelper.buildLolaErrCode. Entries that share a category and error code, such as the many
 * code-51 system errors, differ only in the detail code, which is what tells them apart in logs
 * and messages. An empty message makes toResult return an empty text, and an empty detail code
 * ends the built code at the two-digit error code.
 */
package com.lanretix.android.lola.client.result;

/**
 * Abstract so it cannot be instantiated directly; it only carries static fields.
 */
public abstract class ResultConstants {
    /**
     * Category "00" sync values: codes 0 and 1 have no text, so toResult returns an empty message
     * for them, and code 2 has three variants told apart only by details 00 to 02.
     */
    public static final SyncResult syncSuccess = new SyncResult("00", 0, "", "");
    public static final SyncResult syncInvalidParameter = new SyncResult("00", 1, "", "");
    public static final SyncResult syncCode2Detail00 = new SyncResult("00", 2, "", "00");
    public static final SyncResult syncCode2Detail01 = new SyncResult("00", 2, "", "01");
    public static final SyncResult syncCode2Detail02 = new SyncResult("00", 2, "", "02");
    public static final SyncResult terminalUnsupported = new SyncResult("00", 6, "この端末には対応していません。", "");
    public static final SyncResult syncCode3 = new SyncResult("00", 3, "", "");
    public static final SyncResult syncCode4 = new SyncResult("00", 4, "", "");
    public static final SyncResult syncCode5 = new SyncResult("00", 5, "", "");
    /**
     * syncDefaultError and linkError come from syncFromException, and the code-9 and code-10
     * entries below are picked by SyncResult.secureStorageResult, so renumbering them changes
     * which storage error yields which code.
     */
    public static final SyncResult syncDefaultError = new SyncResult("01", 7, "", "");
    public static final SyncResult linkError = new SyncResult("01", 8, "", "");
    public static final SyncResult systemErrorDetail01 = new SyncResult("01", 9, "システムエラーが発生しました。", "01");
    public static final SyncResult systemErrorDetail02 = new SyncResult("01", 9, "システムエラーが発生しました。", "02");
    public static final SyncResult systemErrorDetail03 = new SyncResult("01", 9, "システムエラーが発生しました。", "03");
    public static final SyncResult systemErrorDetail04 = new SyncResult("01", 9, "システムエラーが発生しました。", "04");
    public static final SyncResult systemErrorDetail05 = new SyncResult("01", 9, "システムエラーが発生しました。", "05");
    public static final SyncResult systemErrorCode10 = new SyncResult("01", 10, "システムエラーが発生しました。", "");

    /**
     * Category "00" async values; asyncFromException and its mappers never select any of these.
     */
    public static final AsyncResult asyncSuccess = new AsyncResult("00", 0, "", "");
    public static final AsyncResult asyncSystemError00 = new AsyncResult("00", 51, "システムエラーが発生しました。", "00");
    public static final AsyncResult chromeDisabled = new AsyncResult("00", 51, "Chromeブラウザが無効化されているため、au IDの認証ができません。Chromeブラウザを有効にしてください。", "01");
    public static final AsyncResult asyncSystemError02 = new AsyncResult("00", 51, "システムエラーが発生しました。", "02");
    public static final AsyncResult asyncSystemError03 = new AsyncResult("00",51, "システムエラーが発生しました。", "03");
    public static final AsyncResult asyncSystemError04 = new AsyncResult("00",51, "システムエラーが発生しました。", "04");
    public static final AsyncResult asyncSystemError05 = new AsyncResult("00",51, "システムエラーが発生しました。", "05");
    public static final AsyncResult loginCancelled06 = new AsyncResult("00",51, "ログイン操作がキャンセルされました。", "06");
    public static final AsyncResult asyncSystemError07= new AsyncResult("00",51, "システムエラーが発生しました。", "07");
    public static final AsyncResult asyncCode58 = new AsyncResult("00",58, "システムエラーが発生しました。", "");
    public static final AsyncResult asyncCode59 = new AsyncResult("00",59, "システムエラーが発生しました。", "");
    public static final AsyncResult serverConnectFailed00 = new AsyncResult("00", 53, "サーバーに接続できません。ネットワーク通信の設定が ON になっていることをご確認ください。ON になっている場合には、しばらくたってから接続してください。", "00");
    public static final AsyncResult loginCancelled54 = new AsyncResult("00", 54, "ログイン操作がキャンセルされました。", "");
    public static final AsyncResult loginCancelled57 = new AsyncResult("00", 57, "ログイン操作がキャンセルされました。", "");

    /**
     * Category "01" code-51 values chosen by the asyncFromException mappers: detail 00 for an
     * unknown exception type or status, 01 to 03 for server status codes, 04 to 08 for
     * secure-storage errors, and 09 to 12 for UnexpectedException.
     */
    public static final AsyncResult asyncError01Detail00 = new AsyncResult("01", 51, "システムエラーが発生しました。", "00");
    public static final AsyncResult asyncError01Detail01 = new AsyncResult("01", 51, "システムエラーが発生しました。", "01");
    public static final AsyncResult asyncError01Detail02 = new AsyncResult("01", 51, "システムエラーが発生しました。", "02");
    public static final AsyncResult asyncError01Detail03 = new AsyncResult("01", 51, "システムエラーが発生しました。", "03");
    public static final AsyncResult asyncError01Detail04 = new AsyncResult("01", 51, "システムエラーが発生しました。", "04");
    public static final AsyncResult asyncError01Detail05 = new AsyncResult("01", 51, "システムエラーが発生しました。", "05");
    public static final AsyncResult asyncError01Detail06 = new AsyncResult("01", 51, "システムエラーが発生しました。", "06");
    public static final AsyncResult asyncError01Detail07 = new AsyncResult("01", 51, "システムエラーが発生しました。", "07");
    public static final AsyncResult asyncError01Detail08 = new AsyncResult("01", 51, "システムエラーが発生しました。", "08");
    public static final AsyncResult asyncError01Detail09 = new AsyncResult("01", 51, "システムエラーが発生しました。", "09");
    public static final AsyncResult asyncError01Detail10 = new AsyncResult("01", 51, "システムエラーが発生しました。", "10");
    public static final AsyncResult asyncError01Detail11 = new AsyncResult("01", 51, "システムエラーが発生しました。", "11");
    public static final AsyncResult asyncError01Detail12 = new AsyncResult("01", 51, "システムエラーが発生しました。", "12");
    /**
     * Detail 00 is returned for any RequestException, and detail 01 for UnexpectedServerException
     * status 4.
     */
    public static final AsyncResult serverConnectFailed01Detail00 = new AsyncResult("01", 53, "サーバーに接続できません。ネットワーク通信の設定が ON になっていることをご確認ください。ON になっている場合には、しばらくたってから接続してください。", "00");
    public static final AsyncResult serverConnectFailed01Detail01 = new AsyncResult("01", 53, "サーバーに接続できません。ネットワーク通信の設定が ON になっていることをご確認ください。ON になっている場合には、しばらくたってから接続してください。", "01");
    /**
     * These have no detail code, so the built code ends at "55" or "56"; 55 comes from
     * secure-storage error 3 and 56 from NoTokenException.
     */
    public static final AsyncResult asyncCode55 = new AsyncResult("01", 55, "システムエラーが発生しました。", "");
    public static final AsyncResult asyncCode56 = new AsyncResult("01", 56, "システムエラーが発生しました。", "");

    /**
     * Category "02" values are chosen by serverResult: reloginRequired for HNY41003, HNY41004, or
     * HNY30001 with apiCode 04 or 05; timeChanged for HNY50003; asyncError02 for all others. With
     * module "X", reloginRequired builds "LOLAX0252".
     */
    public static final AsyncResult reloginRequired = new AsyncResult("02", 52, "システムエラーが発生しました。再度ログインしてください。", "");
    public static final AsyncResult timeChanged = new AsyncResult("02", 51, "時刻が変更されている可能性があります。時刻設定を変更の上再度お試しください。", "");
    public static final AsyncResult timeChangedDuplicate = new AsyncResult("02", 51, "時刻が変更されている可能性があります。時刻設定を変更の上再度お試しください。", "");
    public static final AsyncResult asyncError02 = new AsyncResult("02", 51, "システムエラーが発生しました。", "");
}
