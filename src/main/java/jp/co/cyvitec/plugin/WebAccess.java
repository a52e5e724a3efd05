/*
 * Installs a process-wide HTTPS trust policy that checks each server certificate against settings
 * keyed by Common Name. Callers first register settings in the static mParamMap, either with
 * addVerifySSL or in three steps (addVerifySSLKey_start, addVerifySSLKey_add per key, then
 * addVerifySSLKey_fix) that stage keys in mSSLPublicKeyList. setupFix or setupFix_NoDefault then
 * gives a copy of the map to an SSLTrustManager, installs it as the default socket factory of
 * HttpsURLConnection and empties the map. During each handshake the trust manager reads the leaf
 * certificate's CN and picks its SSLParam or the "*" entry. It can run the platform chain check,
 * then matches the public key and caches the accepted chain per CN.
 */
package jp.co.cyvitec.plugin;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import jp.co.cyvitec.plugin.util.Base64;
import jp.co.cyvitec.plugin.util.LogMng;

public class WebAccess {
    static final String defaultHostName = "*";
    /**
     * Shared by all callers and read only by _setupFix, which copies it and then clears it; "*" is
     * the fallback key.
     */
    static Map<String, SSLParam> mParamMap = new HashMap<String, SSLParam>();
    /**
     * addVerifySSLKey_fix copies this list's references without clearing it, so only the next
     * addVerifySSLKey_start empties it.
     */
    static ArrayList<byte[]> mSSLPublicKeyList = new ArrayList<byte[]>();

    // 一括削除
    public static void initialize() {
        // Clears only the settings map; keys staged in mSSLPublicKeyList are kept.
        mParamMap.clear();
    }

    // HttpsURLConnection (setupFix で設定する) 一括設定
    public static void addVerifySSL(String aCommonName, byte[] aPublicKeyList, boolean aSkipTLS) {
        // A null or zero-length key becomes a null key list, which makes checkServerTrusted skip
        // the public key match for this CN.
        if (null == aPublicKeyList || 0 == aPublicKeyList.length) {
            mParamMap.put(aCommonName, new SSLParam(null, aSkipTLS));
        } else {
            // The single key is wrapped in a one-element array; a later call with the same CN
            // replaces the whole entry rather than adding a key.
            mParamMap.put(aCommonName, new SSLParam(new byte[][] { aPublicKeyList }, aSkipTLS));
        }
    }

    // HttpsURLConnection (setupFix で設定する) 一括設定
    public static void addVerifySSLKey_start() {
        // mSSLPublicKeyList をクリア
        mSSLPublicKeyList.clear();
    }

    // HttpsURLConnection (setupFix で設定する) 一括設定
    public static void addVerifySSLKey_add(byte[] aPublicKey) {
        // mSSLPublicKeyList に追加
        mSSLPublicKeyList.add(aPublicKey);
    }

    // HttpsURLConnection (setupFix で設定する) 一括設定
    public static void addVerifySSLKey_fix(String aCommonName, boolean aSkipTLS) {
        // byte[mSSLPublicKeyList.size()][] に変換
        int len = mSSLPublicKeyList.size();
        // Example: after start, add(k1), add(k2), the array is {k1, k2}; with no add calls it is
        // empty, which checkServerTrusted treats like a null list.
        byte[][] pemArray = new byte[len][];
        for (int i=0; i<len; i++) {
            pemArray[i] = mSSLPublicKeyList.get(i);
        }

        // 格納
        mParamMap.put(aCommonName, new SSLParam(pemArray, aSkipTLS));
    }

    // HttpsURLConnection 一括設定
    public static void setupFix() {
        _setupFix(true);
    }

    // HttpsURLConnection 一括設定
    public static void setupFix_NoDefault() {
        _setupFix(false);
    }

    private static void _setupFix(boolean useDefault) {
        if (useDefault) {
            // 証明書の誤りの検証を行うハンドラを作成して TrustManager として指定する (デフォルトを追加)
            if (! mParamMap.containsKey(defaultHostName)) {
                // The fallback has no keys and mSkipTLS false, so unmatched CNs get only the
                // platform chain check; a "*" entry the caller already registered is kept.
                mParamMap.put(defaultHostName, new SSLParam(null, false));
            }
        } else {
            // デフォルトは追加しない
            if (0 == mParamMap.size()) {
                // With nothing registered no factory is installed, and any default socket factory
                // set earlier stays in effect.
                return;
            }
        }

        // The trust manager takes its own copy of the map, so the clear below does not affect
        // connections made afterwards.
        TrustManager[] trustManagerArray = new TrustManager[] { new SSLTrustManager(mParamMap) };
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerArray, new SecureRandom());
            // This becomes the default for every HttpsURLConnection created afterwards in the
            // process.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            // The failure is written only in debug mode and the previous factory remains; the
            // settings map is still cleared afterwards.
            LogMng.logDebug(e.getMessage());
        }

        // 一度使用したらリセット
        mParamMap.clear();
    }

    //-----------------------------------------------------------------------

    //cer ファイルから PublicKey を読み出す
    protected static PublicKey getPublicKeyFromPEM(String aPemStr) {
        ByteArrayInputStream bytesIn;
        CertificateFactory cf;
        Certificate cer;
        PublicKey publicKey;

        // getBytes uses the platform default charset; the X.509 factory accepts PEM text or DER
        // bytes from the stream.
        bytesIn = new ByteArrayInputStream(aPemStr.getBytes());

        try {
            cf = CertificateFactory.getInstance("X.509");

            cer = cf.generateCertificate(bytesIn);

            publicKey = cer.getPublicKey();

        } catch (CertificateException e) {
            LogMng.logDebug(e.getMessage());

            // Parse failures return null instead of throwing, so callers must check the result.
            publicKey = null;
        }

        return publicKey;
    }

    // X509TrustManager の中身
    static class SSLTrustManager implements X509TrustManager {
        Map<String, SSLParam> mParamMap = null;

        // 以前に検証した X509Certificate 配列のキャッシュ
        Map<String, X509Certificate[]> mTrustedMap = null;

        /**
         * Each instance starts with an empty cache, so every setupFix call begins without
         * remembered chains.
         */
        SSLTrustManager(Map<String, SSLParam> aParamMap) {
            // mParamMap をコピーする
            mParamMap = new HashMap<String, SSLParam>(aParamMap);
            // 以前に検証した配列を保存するインスタンスを生成
            mTrustedMap = new HashMap<String, X509Certificate[]>();
        }

        /**
         * An empty array rather than null, so callers can iterate the result directly.
         */
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // null アクセス禁止対策の X509Certificate 配列を返す
            return new X509Certificate[0];
        }

        // 署名の検証はクライアント側では行わないので何もしない
        @Override
        public void checkClientTrusted(X509Certificate[] aX509CertificateArray, String aAuthType) throws CertificateException {
        }

        // サーバ側の証明書の検証
        @Override
        public void checkServerTrusted(X509Certificate[] aX509CertificateArray, String aAuthType) throws CertificateException {
            // Null or empty chains are rejected before element 0 is read below.
            if (null == aX509CertificateArray) {
                LogMng.logDebug("X509Certificate array is null");
                throw new CertificateException("checkServerTrusted: X509Certificate array is null");
            }

            if (aX509CertificateArray.length <= 0) {
                LogMng.logDebug("X509Certificate is empty");
                throw new CertificateException("checkServerTrusted: X509Certificate is empty");
            }

            try {
                // サーバーから受け取った証明書を検証

                // サーバー証明書から PublicKey を得る
                PublicKey serverValidPublicKey = aX509CertificateArray[0].getPublicKey();
                if (null == serverValidPublicKey) {
                    // PublicKey が得られない
                    LogMng.logDebug("Can not get PublicKey: " + aAuthType);
                    throw new CertificateException("Can not get PublicKey: " + aAuthType);
                }

                // Common Name の取得方法 1
                String subject_Principal = aX509CertificateArray[0].getSubjectX500Principal()
                        .getName("CANONICAL");
                // The CANONICAL form writes keywords in lower case, e.g.
                // "cn=example.com,o=org,c=jp" splits into "" and "example.com,o=org,c=jp", and the
                // second part cut at the first comma gives "example.com"; one part means no CN.
                String[] subject_Principal_split1 = subject_Principal.split("cn=");
                if (1 >= subject_Principal_split1.length) {
                    // Common Name の取得に失敗した
                    throw new CertificateException("checkServerTrusted: Not found CN " + subject_Principal);
                }
                // Common Name の取得方法 2
                // サーバーの証明書のCNを表す文字列を、 cn= から , の間の値から取り出す
                String serverCN = subject_Principal_split1[1].split(",")[0];

                // 以前に検証したことがあるかどうかのキーを作成 (今回は CN をキーにする)
                String subject_CN = serverCN;
                // 以前に検証したことがあるなら、そのときと X509Certificate が同じか否かをチェック
                if (mTrustedMap.containsKey(subject_CN)
                    && Arrays.deepEquals(aX509CertificateArray, mTrustedMap.get(subject_CN)))
                {
                    // 以前に検証したときと X509Certificate が同じなので今回は省略
                    LogMng.logDebug("Verify Cache OK " + serverCN);
                    // A hit needs an equal chain stored under the same CN and skips the lookup,
                    // chain check and key match; any other chain is checked in full.
                    return;
                }

                // Common Name で個別設定されたものがあるか、
                // あれば個別設定を使う
                SSLParam serverCertVerifyParam = null;
                // An exact CN entry wins over "*"; CANONICAL also lowercases values, so map keys
                // must be in that form to match. With neither entry, possible only after
                // setupFix_NoDefault, the handshake fails.
                if (mParamMap.containsKey(serverCN)) {
                    serverCertVerifyParam = mParamMap.get(serverCN);
                } else if (mParamMap.containsKey(defaultHostName)) {
                    serverCertVerifyParam = mParamMap.get(defaultHostName);
                } else {
                    // defaultHostName がない場合がある
                    throw new CertificateException("checkServerTrusted: Not found CN " + serverCN);
                }

                // When mSkipTLS is true only the key match below applies.
                if (! serverCertVerifyParam.mSkipTLS) {
                    // システム標準の TrustManager で証明書チェーンを検証する
                    try {
                        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
                        // A null KeyStore gives the platform's default trusted roots; every
                        // returned trust manager must accept the chain, and any failure is
                        // rethrown as CertificateException.
                        trustManagerFactory.init((KeyStore) null);

                        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                        for (TrustManager trustManager : trustManagers) {
                            ((X509TrustManager) trustManager).checkServerTrusted(aX509CertificateArray, aAuthType);
                        }
                    } catch (Exception e) {
                        LogMng.logDebug(e.getMessage());
                        throw new CertificateException(e);
                    }
                }

                // サーバから受け取った証明書の PublicKey が mPublicKeyList のいずれかと一致すれば OK
                if ((null == serverCertVerifyParam.mPublicKeyList)
                    || (0 == serverCertVerifyParam.mPublicKeyList.length))
                {
                    // An entry without keys accepts the server on the earlier checks alone.
                    LogMng.logDebug("Skip verify PublicKey " + serverCN);
                } else {
                    // i outlives the loop: it stops at the first matching index, or equals the
                    // list length when none match. Example: with two keys, matching the second
                    // leaves i = 1 and passes; no match leaves i = 2 and fails.
                    int i = 0;
                    for (; i < serverCertVerifyParam.mPublicKeyList.length; i++) {
                        // getEncoded of an X.509 public key gives its DER SubjectPublicKeyInfo
                        // bytes, so stored keys must be in that binary form, not PEM text.
                        if (Arrays.equals(serverValidPublicKey.getEncoded(), serverCertVerifyParam.mPublicKeyList[i])) {
                            LogMng.logDebug("Verify Index: " + i);
                            break;
                        }
                    }
                    if (i >= serverCertVerifyParam.mPublicKeyList.length) {
                        // Public Key の検証に失敗した
                        // エラー
                        {
                            // Written only in debug mode: the server key and each expected key in
                            // Base64 for comparison.
                            LogMng.logDebug("Expected public key (Server): "
                                + Base64.encode(serverValidPublicKey.getEncoded()));
                            for (i = 0; i < serverCertVerifyParam.mPublicKeyList.length; i++) {
                                LogMng.logDebug("Expected public key (" + i + "): "
                                    + Base64.encode(serverCertVerifyParam.mPublicKeyList[i]));
                            }

                        }
                        throw new CertificateException("checkServerTrusted: Expected public key");
                    }
                }

                // 以前に検証したことがあるかどうかのキーとして CN を使う
                // subject_CN に同名キーの値があるか否かによって、
                // put() は追加となるか書き換えとなる
                // 以前に検証した X509Certificate 配列を登録する
                mTrustedMap.put(subject_CN, aX509CertificateArray);

                // Only a chain that passed every check reaches the cache, and it replaces any
                // earlier chain under the same CN.
                LogMng.logDebug("Verify OK " + serverCN);
            } catch (CertificateException ce) {
                // CertificateExceptions pass through unchanged; any other exception is wrapped so
                // the handshake still fails.
                throw ce;
            } catch (Exception e) {
                LogMng.logDebug(e.getMessage());
                throw new CertificateException(e);
            }
        }
    }

    // 証明書の個別設定
    static class SSLParam {
        /**
         * Expected public keys in encoded form; null or empty means no key match.
         */
        public byte[][] mPublicKeyList = null;
        /**
         * When true, platform chain validation is skipped for this CN.
         */
        public boolean mSkipTLS = false;

        SSLParam(byte[][] aPublicKeyList, boolean aSkipTLS) {
            mPublicKeyList = aPublicKeyList;
            mSkipTLS = aSkipTLS;
        }
    }

}
