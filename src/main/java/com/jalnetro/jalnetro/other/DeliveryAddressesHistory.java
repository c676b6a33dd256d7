package com.jalnetro.jalnetro.other;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The delivery addresses and phone numbers used before, newest first, kept as JSON in the app's
 * files folder to fill the contact form's suggestions.
 */
public class DeliveryAddressesHistory {
    private static final String FILE_NAME = "delivery_addresses_history.json";
    private static final String TAG = "DeliveryAddressesHistory";

    private List<String> addresses = new ArrayList<>();
    private List<String> phones = new ArrayList<>();

    /** The saved history, or an empty one when none was saved or the file cannot be read. */
    public static DeliveryAddressesHistory loadFromFile(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (file.exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                DeliveryAddressesHistory history = new Gson().fromJson(reader, DeliveryAddressesHistory.class);
                // A null result or a null list would make addToHistory throw, so such a file is
                // treated as unreadable and an empty history is returned instead.
                if (history != null && history.addresses != null && history.phones != null) {
                    return history;
                }
            } catch (IOException | JsonParseException e) {
                // The unreadable file stays on disk until the next saveToFile replaces it.
                IWLogs.e(TAG, "Cannot read " + file + ": " + e);
            }
        }
        return new DeliveryAddressesHistory();
    }

    public List<String> getAddresses() {
        // The live list, not a copy; changes made through it are written by the next save.
        return addresses;
    }

    public List<String> getPhones() {
        return phones;
    }

    /** Puts both values first; an empty value is not kept. */
    public void addToHistory(String address, String phone) {
        addFirst(addresses, address);
        addFirst(phones, phone);
    }

    public void saveToFile(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        // Opening the stream truncates the file, so a write that fails midway may leave only part
        // of it.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            new Gson().toJson(this, writer);
        } catch (IOException e) {
            IWLogs.e(TAG, "Cannot write " + file + ": " + e);
        }
    }

    private static void addFirst(List<String> list, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        // Removing first keeps each value once and moves a reused one to the front: adding "b" to
        // [a, b, c] gives [b, a, c]. Matching is exact, so values that differ in case or spacing
        // are kept as separate entries.
        list.remove(value);
        list.add(0, value);
    }
}
