/*
 * Stand-in for garsatia's native engine (libgojni.so, behind go.Seq), which can't be had and
 * which no package replaces: Robolectric shadows of Garsatia's native statics. The engine keeps
 * the configuration and sub-merchants the Java side registers, hands out connection providers
 * for the reader, and makes executors (Engine) that run payments and terminal scripts against
 * the reader through those providers. Tests present the reader's next card (presentCard) and make
 * the gateway offer a reader update (offerUpdate); without them no card comes and no update is
 * offered.
 */
package standin.garsatia;

import garsatia.Connection;
import garsatia.ConnectionProvider;
import garsatia.Executor;
import garsatia.Garsatia;
import garsatia.SdkConfig;
import garsatia.SdkEventCb;
import garsatia.SubmerchantInfo;
import garsatia.VersionInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(Garsatia.class)
public class ShadowGarsatia {

    static volatile SdkConfig config;

    /** Sub-merchants by account id, as registered. */
    static final Map<String, SubmerchantInfo> submerchants = new ConcurrentHashMap<>();

    /** A card at the reader: its number, and whether its holder verifies by signature. */
    static final class Card {
        final String pan;
        final boolean signature;

        Card(String pan, boolean signature) {
            this.pan = pan;
            this.signature = signature;
        }
    }

    /** A reader file the Core gateway offers as an update. */
    static final class Update {
        final String file;
        final byte[] content;
        final boolean required;

        Update(String file, byte[] content, boolean required) {
            this.file = file;
            this.content = content;
            this.required = required;
        }
    }

    private static final Queue<Card> cards = new ConcurrentLinkedQueue<>();
    private static volatile Update update;

    /** Test-only: the next payment's card (a valid number is approved by the platform). */
    public static void presentCard(String pan, boolean signature) {
        cards.add(new Card(pan, signature));
    }

    static Card takeCard() {
        return cards.poll();
    }

    /** Test-only: the gateway offers this file as a reader update (null: no update). */
    public static void offerUpdate(String file, byte[] content, boolean required) {
        update = file == null ? null : new Update(file, content, required);
    }

    static Update offeredUpdate() {
        return update;
    }

    @Implementation
    protected static void _init() {
    }

    @Implementation
    protected static void initialize(SdkConfig sdkConfig) {
        config = sdkConfig;
    }

    @Implementation
    protected static void registerSubmerchant(SubmerchantInfo info) {
        submerchants.put(info.getAccountID(), info);
    }

    /** Test-only: the sub-merchant registered under an account id, or null. */
    public static SubmerchantInfo registeredSubmerchant(String accountId) {
        return submerchants.get(accountId);
    }

    @Implementation
    protected static VersionInfo getVersionInfo() {
        VersionInfo info = new VersionInfo();
        info.setVersion("stand-in");
        info.setOS(System.getProperty("os.name"));
        info.setArchitecture(System.getProperty("os.arch"));
        return info;
    }

    @Implementation
    protected static void setLoggerLevel(long level) {
    }

    @Implementation
    protected static ConnectionProvider customConnectionProvider(Connection connection) {
        return new Link.Provider(connection, Garsatia.CONNECTION_UNSPECIFIED, null);
    }

    @Implementation
    protected static ConnectionProvider nativeConnectionProvider(long connectionType, String address) {
        return new Link.Provider(null, connectionType, address);
    }

    @Implementation
    protected static ConnectionProvider fdConnectionProviders(long fd) {
        return new Link.Provider(null, Garsatia.CONNECTION_UNSPECIFIED, null);
    }

    @Implementation
    protected static Executor createExecutor(SdkEventCb callback, ConnectionProvider provider) {
        return new Engine(callback, (Link.Provider) provider);
    }
}
