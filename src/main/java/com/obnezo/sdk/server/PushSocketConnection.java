package com.obnezo.sdk.server;

import android.util.Log;

import com.obnezo.sdk.util.EncryptionHandler;
import com.obnezo.sdk.util.JSONHandler;
import com.obnezo.sdk.util.ValueUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public class PushSocketConnection extends JSONHandler implements Runnable
{
    private static final String TAG = "idtm_PushSocketConnection";

    /** Matches every current state in {@link #setState(int, int, boolean, Exception)} */
    private static final int ANY_STATE = -1;

    private static final int STATE_IDLE = 0;
    private static final int STATE_INIT_CONNECT = 1;
    private static final int STATE_CONNECT = 2;
    private static final int STATE_LOGIN = 3;
    private static final int STATE_LOGGEDIN = 4;
    private static final int STATE_DESTROY = 5;
    private static final int STATE_DESTROYED = 6;

    private static final int TIMEOUT_SOCKET_CONNECT = 60000;
    private static final int TIMEOUT_SOCKET_READ = 1800000;
    private static final int PROTOCOL_VERSION = 3;

    private String host;
    private int port;
    private String tokenKey;
    private String tokenSecret;
    private String mobileNumber;
    private String udid;

    private PushSocketEventParser parser;
    private EncryptionHandler encryptionHandler;
    private Cipher mCipher;

    private Object stateLock = new Object();
    private Object writeLock = new Object();

    private Thread thread;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private int state;

    private PushSocketListener listener;

    /**
     * Constructs a {@link PushSocketConnection}.
     *
     * @param host  Host name of the Socket server
     * @param port  Port of the Socket server
     */
    public PushSocketConnection(final String host, final int port)
    {
        this.host = host;
        this.port = port;

        this.parser = new PushSocketEventParser();
    }

    /**
     * Connects to the remote Push server and tries to login with the given login values.
     *
     * @param tokenKey    Login value.
     * @param tokenSecret Login value.
     * @param mobileNumber         Login value.
     * @param udid        Login value.
     *
     * @return <code>true</code> if this {@link PushSocketConnection} could be connected,
     *          <code>false</code> if there is already some instance connected.
     *
     * @see #destroy()
     *
     */
    public boolean connect(final String tokenKey, final String tokenSecret,
            final String mobileNumber, final String udid)
    {
        if (tokenKey == null || tokenSecret == null || mobileNumber == null || udid == null)
        {
            throw new IllegalArgumentException("Connect values like tokenKey and mobileNumber " +
                    "cannot be null");
        }

        boolean connected = false;

        if (thread == null && state == STATE_IDLE)
        {
            this.tokenKey = tokenKey;
            this.tokenSecret = tokenSecret;
            this.mobileNumber = mobileNumber;
            this.udid = udid;

            state = STATE_INIT_CONNECT;

            thread = new Thread(this);
            thread.start();

            connected = true;
        }
        else
        {
            Log.w(TAG, "Already running, only connect a new instance of this PushSocketConnection");
        }

        return connected;
    }

    /**
     * Sets a listener that will receive all state changes of this {@link PushSocketConnection}
     * and all received {@link PushEvent}s except error events.
     *
     * @param listener  An implementation of {@link PushSocketListener}.
     */
    public void setListener(PushSocketListener listener)
    {
        this.listener = listener;
    }

    /**
     * Returns whether it is currently logged in to the remote Push server or not.
     *
     * @return True if it is currently logged in, False if not.
     */
    public boolean isLoggedIn()
    {
        return (state == STATE_LOGGEDIN);
    }

    /** Implementation of java.lang.Runnable */
    @Override
    public void run()
    {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        try
        {
            while (thread == Thread.currentThread())
            {
                switch (state)
                {
                    case STATE_INIT_CONNECT:
                        handleInitConnect();
                        break;

                    case STATE_CONNECT:
                        handleConnect();
                        break;

                    case STATE_LOGIN:
                        handleLogin();
                        break;

                    case STATE_LOGGEDIN:
                        handleLoggedIn();
                        break;

                    case STATE_DESTROY:
                        handleDestroy();
                        break;

                    case STATE_DESTROYED:
                        thread = null;
                        break;
                }
            }
        }
        finally
        {
            thread = null;
            closeResources();
        }
    }

    /**
     * Destroys this {@link PushSocketConnection}. It cannot be used anymore; create a new
     * instance to connect again.
     */
    public void destroy()
    {
        setState(ANY_STATE, STATE_DESTROY, true, null);

        final PushSocketConnection connection = this;
        Thread stopper = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                connection.closeResources();
            }
        });
        stopper.start();

        stopper = this.thread;
        if (stopper != null)
        {
            stopper.interrupt();
        }
    }

    /**
     * Sends a keep alive message to the remote Push server. Nothing happens if it is not in state
     * {@link #STATE_LOGGEDIN}.
     */
    public void sendKeepAlive()
    {
        try
        {
            if (state == STATE_LOGGEDIN && out != null)
            {
                write("K");
            }
        }
        catch (IOException e)
        {
            Log.w(TAG, e);
        }
    }

    /**
     * Reconnects to the remote Push server with the values used with the last {@link #connect(String, String, String, String)} call.
     */
    public void reconnect()
    {
        if (state == STATE_LOGGEDIN)
        {
            closeResources();
        }
    }

    /** Closes socket connection and in/out streams */
    private void closeResources()
    {
        Socket sock = this.socket;
        InputStream in = this.in;
        OutputStream out = this.out;

        if (in != null)
        {
            try
            {
                in.close();
            }
            catch (IOException e) { /* Ignore */ }
        }
        if (out != null)
        {
            try
            {
                out.close();
            }
            catch (IOException e) { /* Ignore */ }
        }
        if (sock != null)
        {
            try
            {
                sock.close();
            }
            catch (IOException e) { /* Ignore */ }
        }
    }

    /** Reads the RSA PublicKey from the server */
    private PublicKey readPublicKey() throws IOException, NoSuchAlgorithmException,
            InvalidKeySpecException
    {
        BigInteger modulus = new BigInteger(readPacket());
        BigInteger exponent = new BigInteger(readPacket());

        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
        KeyFactory factory = KeyFactory.getInstance("RSA");

        return factory.generatePublic(keySpec);
    }

    /** Implementation of handling the destroy state */
    private void handleDestroy()
    {
        setState(ANY_STATE, STATE_DESTROYED, false, null);
    }

    /** Implementation of handling the init connect state */
    private void handleInitConnect()
    {
        Exception err = null;
        try
        {
            encryptionHandler = new EncryptionHandler(tokenSecret);
            setState(STATE_INIT_CONNECT, STATE_CONNECT, false, null);
        }
        catch (InvalidAlgorithmParameterException e)
        {
            err = e;
        }
        catch (NoSuchAlgorithmException e)
        {
            err = e;
        }
        catch (InvalidKeySpecException e)
        {
            err = e;
        }
        catch (NoSuchProviderException e)
        {
            err = e;
        }
        catch (InvalidKeyException e)
        {
            err = e;
        }
        catch (NoSuchPaddingException e)
        {
            err = e;
        }

        if (err != null)
        {
            Log.wtf(TAG, err);
            setState(STATE_INIT_CONNECT, STATE_DESTROY, false, err);
        }
    }

    /** Implementation of handling the connect state */
    private void handleConnect()
    {
        Exception err = null;
        try
        {
            socket = new Socket();
            InetAddress addr = InetAddress.getByName(host);
            socket.connect(new InetSocketAddress(addr, port), TIMEOUT_SOCKET_CONNECT);
            socket.setSoTimeout(TIMEOUT_SOCKET_READ);

            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());

            setState(STATE_CONNECT, STATE_LOGIN, false, null);
        }
        catch (ConnectException e)
        {
            err = e;
        }
        catch (UnknownHostException e)
        {
            err = e;
        }
        catch (IOException e)
        {
            err = e;
        }

        if (err != null)
        {
            Log.w(TAG, err);
            closeResources();
            sleep(5000);
        }
    }

    /** Implementation of handling the login state */
    private void handleLogin()
    {
        Exception err = null;
        try
        {
            write("H");

            mCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
            mCipher.init(Cipher.ENCRYPT_MODE, readPublicKey());

            String credentials = String.format("%s %s %d %s",
                    new Object[]{ mobileNumber, tokenKey, PROTOCOL_VERSION, udid });

            writeEncrypted("L", credentials);

            setState(STATE_LOGIN, STATE_LOGGEDIN, false, null);
        }
        catch (IOException e)
        {
            err = e;
        }catch (NoSuchAlgorithmException e)
        {
            err = e;
        }catch (InvalidKeySpecException e)
        {
            err = e;
        }catch (NoSuchProviderException e)
        {
            err = e;
        }catch (InvalidKeyException e)
        {
            err = e;
        }catch (IllegalBlockSizeException e)
        {
            err = e;
        }catch (NoSuchPaddingException e)
        {
            err = e;
        }catch (BadPaddingException e)
        {
            err = e;
        }

        if (err != null)
        {
            Log.w(TAG, err);
            closeResources();
            setState(STATE_LOGIN, STATE_CONNECT, false, err);
            sleep(5000);
        }
    }

    /** Implementation of handling the loggedIn state */
    private void handleLoggedIn()
    {
        try
        {
            try
            {
                PushEvent event = parser.parseValue(readDecryptedPacket());
                final PushSocketListener pushListener = listener;

                switch (event.type)
                {
                    case PushEvent.TYPE_OK:
                        // Tell the listener
                        if (pushListener != null)
                        {
                            pushListener.onPushEventReceived(event);
                        }
                        break;
                    case PushEvent.TYPE_ERROR:
                        // Received on errors
                        Log.w(TAG, "Error Push event received: " + event.toString());
                        break;
                    default:
                        // Callback on different type received and confirm message was received
                        if (pushListener != null)
                        {
                            pushListener.onPushEventReceived(event);
                        }
                        writeEncrypted("A", Integer.toString(event.id));
                        break;
                }
            }
            catch (SocketTimeoutException e) { /* Don't care */ }
        }
        catch (JSONException e)
        {
            Log.w(TAG, e);
        }
        catch (ParseException e)
        {
            Log.w(TAG, e);
        }
        catch (IllegalBlockSizeException e)
        {
            Log.w(TAG, e);
        }
        catch (BadPaddingException e)
        {
            Log.w(TAG, e);
        }
        catch (IOException e)
        {
            Log.w(TAG, e);
            closeResources();
            setState(STATE_LOGGEDIN, STATE_CONNECT, false, e);
            sleep(5000);
        }
    }

    /** Changes the current state and wakes up waiting threads if required */
    private void setState(final int curState, final int newState, boolean wakeup, Exception e)
    {
        boolean changed = false;
        final int oldState = state;

        synchronized (stateLock)
        {
            if (curState == ANY_STATE || curState == state)
            {
                state = newState;
                changed = true;
            }

            if (changed && wakeup)
            {
                stateLock.notifyAll();
            }
        }

        final PushSocketListener pushListener = listener;
        if (pushListener != null)
        {
            pushListener.onStateChanged(oldState, state, e);
        }
    }

    /** Writes the given message to the out stream */
    private void write(final String msg) throws IOException
    {
        synchronized (writeLock)
        {
            out.writeShort(msg.length());
            out.writeBytes(msg);
            out.flush();
        }
    }

    /** Writes the given message to the out stream with encryption */
    private void writeEncrypted(final String msg, final String data)
            throws IOException, IllegalBlockSizeException, BadPaddingException
    {
        byte[] cipherData = mCipher.doFinal(ValueUtils.getBytes(data));

        synchronized (writeLock)
        {
            out.writeShort(msg.length() + cipherData.length);
            out.writeBytes(msg);
            out.write(cipherData);
            out.flush();
        }
    }

    /** Reads one packet completely from input stream and returns it in form of bytes */
    private byte[] readPacket() throws IOException
    {
        int length = in.readUnsignedShort();
        byte[] data = new byte[length];

        int count = 0;
        int readSum = 0;
        while (count != -1 && readSum < length)
        {
            count = in.read(data, readSum, length - readSum);
            if (count != -1)
            {
                readSum += count;
            }
        }

        if (readSum != length)
        {
            throw new IOException("Error reading all bytes from inputstream, expected: " +
                    length + " read: " + readSum);
        }

        return data;
    }

    /** Reads one packet from input stream, converts it from bytes to a decrypted String */
    private String readDecryptedPacket() throws IOException, IllegalBlockSizeException, BadPaddingException
    {
        String value = ValueUtils.getString(readPacket());

        try
        {
            value = encryptionHandler.decryptWithDES(value);

        }
        catch (IllegalBlockSizeException e)
        {
            Log.w(TAG, e);
            throw e;
        }
        catch (BadPaddingException e)
        {
            Log.w(TAG, e);
            throw e;
        }

        return value;
    }

    /** Waits for the given time in ms if it is > 0 */
    private void sleep(long time)
    {
        if (time > 0)
        {
            synchronized (stateLock)
            {
                try
                {
                    stateLock.wait(time);
                } catch (InterruptedException e) {/* Ignore */}
            }
        }
    }
}
