/*
 * Keeps player, score and advert ("publication") data in static fields shared with the rest of the
 * game. It persists four counters in the "Code" record store and loads the publication from the
 * "run" store or the bundled /pub.dat. submitScore posts the data to the server on a new thread.
 * run then parses the reply: it may replace the stored publication, sets statusText and the
 * rankings table, and ends by setting finished, which callers poll along with state. loadState
 * must run before the counters are read, and every read path calls it first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class GameData implements Runnable {
    /**
     * Cleared by submitScore before the worker starts and set only as the last step of run, after
     * saveState, so a poller never sees a stale true from an earlier submission.
     */
    public static boolean finished;
    public static GameData worker;
    public static String serverUrl;
    public static long playerId;
    public static String nick;
    public static long score;
    public static String statusText;
    public static long pubId;
    public static long pubView;
    public static long pubAction;
    public static long rankSplit;
    public static long rankTotal;
    public static long rankOffset;
    public static String[][] rankings;
    public static String pubName;
    public static String pubSubtitle;
    public static String smsNumber;
    public static String smsText;
    public static String storeUrl;
    public static String pubLink;
    public static byte[] imageData;
    public static byte[] midiData;
    public static boolean loaded;
    /**
     * Result code set by run: 3 while the request is in progress, 2 when the server sent a
     * non-empty status text, 0 when it sent no ranking (id -1), 1 when any exception ended the
     * exchange.
     */
    public static int state;

    /**
     * A null nick keeps the previous one. Each call starts a separate thread, and all threads
     * share the same static fields.
     */
    public static void submitScore(String nick, long score) {
        if(nick != null) {
            GameData.nick = nick;
        }

        finished = false;
        GameData.score = score;
        worker = new GameData();
        new Thread(worker).start();
    }

    /**
     * Works only once, because serverUrl is filled here from PlayScreen.netProperty. The longs are
     * read in the order saveState writes them. A missing or short record leaves the unread fields
     * unchanged, since the exception is swallowed.
     */
    public static void loadState() {
        if(serverUrl == null) {
            serverUrl = PlayScreen.netProperty;

            try {
                byte[] data = readRecord("Code");
                if(data != null && data.length > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    playerId = in.readLong();
                    pubView = in.readLong();
                    pubAction = in.readLong();
                    pubId = in.readLong();
                    in.close();
                }
            } catch (Exception e) {
            }
        }

    }

    public static void saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The 32-byte layout (playerId, pubView, pubAction, pubId) must stay in step with
            // loadState.
            out.writeLong(playerId);
            out.writeLong(pubView);
            out.writeLong(pubAction);
            out.writeLong(pubId);
            writeRecord(bytes.toByteArray(), "Code");
        } catch (Exception e) {
        }

    }

    /**
     * Opening with create=true makes a missing store empty rather than an error. The last record
     * ID, getNextRecordID() - 1, is read, so a store is treated as holding one record. Returns
     * null if the store is empty or on any failure.
     */
    public static byte[] readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = null;
            if(store.getNumRecords() > 0) {
                data = store.getRecord(store.getNextRecordID() - 1);
            }

            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }


    }

    /**
     * Overwrites that same last record when one exists, so each store keeps a single value.
     */
    public static void writeRecord(byte[] data, String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if(store.getNumRecords() > 0) {
                store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }


    }

    /**
     * Counts one showing of the publication and persists the count at once.
     */
    public static void recordView() {
        loadPublication();
        ++pubView;
        saveState();
    }

    public static void ensureLoaded() {
        loadPublication();
    }

    // Reads the publication from the "run" record, falling back to the bundled /pub.dat.
    public static void loadPublication() {
        // The loaded flag makes repeat calls cheap; run clears it after storing a new publication
        // so the next call rereads "run".
        if(!loaded) {
            loadState();
            DataInputStream in = null;

            try {
                byte[] data = readRecord("run");
                if(data != null && data.length > 0) {
                    in = new DataInputStream(new ByteArrayInputStream(data));
                }
            } catch (Exception e) {
            }

            // Falls back to the resource bundled with the application when no downloaded
            // publication is stored.
            if(in == null) {
                try {
                    InputStream is = App.instance.getClass().getResourceAsStream("/pub.dat");
                    if(is != null) {
                        in = new DataInputStream(is);
                    }
                } catch (Exception e) {
                }
            }

            // Record layout: long id, UTF name, subtitle, SMS number, SMS text, store URL, two
            // skipped UTFs, link, then image and MIDI bytes each prefixed by a short length. If no
            // stream was found or the data is cut short, the exception is swallowed and loaded
            // stays false, so the next call retries.
            try {
                pubId = in.readLong();
                pubName = in.readUTF();
                pubSubtitle = in.readUTF();
                smsNumber = in.readUTF();
                smsText = in.readUTF();
                storeUrl = in.readUTF();
                in.readUTF();
                in.readUTF();
                pubLink = in.readUTF();
                imageData = new byte[in.readShort()];
                if(imageData.length > 0) {
                    in.readFully(imageData);
                }

                midiData = new byte[in.readShort()];
                if(midiData.length > 0) {
                    in.readFully(midiData);
                }

                in.close();
                loaded = true;
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * SMS is tried first when enabled and a number is set, and the action is counted only if
     * sending succeeds. Otherwise the web path counts the action before the request. When
     * platformRequest returns true, the platform needs the MIDlet to exit before handling the URL,
     * so the app is destroyed. A null number or URL throws, and the method returns false.
     */
    public static boolean performAction() {
        try {
            if(Features.smsAvailable && smsNumber.length() > 0) {
                GameScreen.stopMusic();
                if(sendSms(smsNumber, smsText)) {
                    ++pubAction;
                    saveState();
                    return true;
                }
            } else if(Features.platformAvailable && storeUrl.length() > 0) {
                GameScreen.stopMusic();
                ++pubAction;
                saveState();
                if(App.instance.platformRequest(storeUrl)) {
                    App.instance.notifyDestroyed();
                    return true;
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    public final void run() {
        loadState();

        state = 3;

        HttpConnection httpcon = null;
        DataOutputStream out = null;
        DataInputStream in = null;
        try {
            // Opened read-write with timeouts enabled; the request body goes out as one writeUTF,
            // so it carries a two-byte length prefix before the key=value lines.
            httpcon = (HttpConnection)Connector.open(serverUrl, Connector.READ_WRITE, true);
            httpcon.setRequestMethod("POST");
            out = httpcon.openDataOutputStream();
            out.writeUTF(
                    new StringBuffer().append("ID=")
                            .append(playerId)
                            .append('\n')
                            .append("score=")
                            .append(score)
                            .append('\n')
                            .append("nick=")
                            .append(nick)
                            .append('\n')
                            .append("pubId=")
                            .append(pubId)
                            .append('\n')
                            .append("pubView=")
                            .append(pubView)
                            .append('\n')
                            .append("pubAction=")
                            .append(pubAction)
                            .append('\n')
                            .append("пока")
                            .toString());
            in = httpcon.openDataInputStream();
            // On a 100 Continue status the stream still holds the final response's header lines,
            // and they must be skipped before the binary payload.
            boolean continueResponse = httpcon.getResponseCode() == 100;
            if(continueResponse) {
                // skip header lines up to the empty line
                StringBuffer line = new StringBuffer();

                while(true) {
                    int ch = in.read();
                    if(ch < 0) {
                        break;
                    }

                    line.append((char)ch);
                    if(ch == '\n') {
                        // Each line keeps its CR LF, so a length of 2 marks the blank line that
                        // ends the headers.
                        if(line.length() == 2) {
                            break;
                        }

                        line = new StringBuffer();
                    }
                }
            }

            // Reply layout: short publication length and bytes, UTF status text, long player id,
            // then ranking data. The view and action counters reset on any reply that gets this
            // far.
            short pubLength = in.readShort();
            pubView = 0L;
            pubAction = 0L;
            if(pubLength > 0) {
                byte[] pubData = new byte[pubLength];
                in.readFully(pubData);
                writeRecord(pubData, "run");
                // Zeroing pubId and clearing loaded forces loadPublication to parse the freshly
                // stored "run" record.
                pubId = 0L;
                loaded = false;
            }

            statusText = in.readUTF();
            if(statusText.length() > 0) {
                state = 2;
            }

            long newId = in.readLong();
            // An id of -1 means the reply has no ranking section, and 0 keeps the current player
            // id.
            if(newId != -1L) {
                if(newId != 0L) {
                    playerId = newId;
                }

                rankSplit = in.readLong();
                long entryCount = in.readLong();
                rankTotal = in.readLong();
                rankOffset = in.readLong();
                rankings = new String[3][(int)entryCount];

                for(int i = 0; i < entryCount; ++i) {
                    // The first rankSplit rows are numbered from 1, and later rows continue from
                    // rankTotal - rankOffset. Example: rankSplit 3, rankTotal 100, rankOffset 5
                    // gives ranks 1, 2, 3, then i=3 gives 100-5+3+1 = 99 and i=4 gives 100.
                    rankings[0][i] = "" + (i < rankSplit ? i + 1 : rankTotal - rankOffset + i + 1L);
                    rankings[1][i] = in.readUTF();
                    rankings[2][i] = in.readUTF();
                }
            } else {
                state = 0;
            }

            httpcon.close();
        } catch (Exception e) {
            statusText = e.toString();
            state = 1;
        } finally {
            // Each close has its own try, so a stream that was never opened (still null) or an
            // already closed connection cannot stop the other closes.
            try {
                out.close();
            } catch (Exception e) {
            }
            try {
                in.close();
            } catch (Exception e) {
            }
            try {
                httpcon.close();
            } catch (Exception e) {
            }
        }

        // Runs on success and on failure alike, so the reset or incremented counters and any new
        // player id are kept.
        saveState();
        finished = true;
    }

    /**
     * Returns false only when something is thrown. When SMS is blocked or no API flag is set, it
     * returns true without sending.
     */
    public static boolean sendSms(String dst, String msg) {
        try {
            if(!Features.smsBlocked) {
                if(Features.useSiemensSms) {
                    com.siemens.mp.gsm.SMS.send(dst, msg);
                } else if(Features.useWirelessSms) {
                    String smsAPI = "sms://" + dst;
                    MessageConnection connection = (MessageConnection)Connector
                            .open(smsAPI);
                    try {
                        TextMessage msgSender = (TextMessage)connection.newMessage("text");
                        msgSender.setAddress(smsAPI);
                        msgSender.setPayloadText(msg);
                        connection.send(msgSender);
                    } finally {
                        connection.close();
                    }
                }
            }
        } catch (Throwable e) {
            return false;
        }
        return true;
    }
}
