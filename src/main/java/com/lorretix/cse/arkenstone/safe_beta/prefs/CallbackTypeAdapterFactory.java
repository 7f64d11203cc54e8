/*
 * Wraps the adapter Gson would otherwise use for each type it asks this factory about, so a read
 * goes through that normal adapter first and then through a post-read step. Writes are passed
 * straight through unchanged.
 */
package com.lorretix.cse.arkenstone.safe_beta.prefs;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

// Calls onLoaded() on every deserialized object that implements PostReadHook
public class CallbackTypeAdapterFactory implements TypeAdapterFactory {
    /**
     * onLoaded() is called once per object, right after the delegate adapter has filled in all of
     * its fields.
     */
    public interface PostReadHook {
        void onLoaded();
    }

        @Override
        public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
            // getDelegateAdapter skips this factory, so the wrapper gets the adapter Gson would
            // have picked without it and never wraps itself.
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }
                @Override
                public T read(JsonReader in) throws IOException {
                    T value = delegate.read(in);
                    // A null result, as from a JSON null, fails instanceof and is returned without
                    // a call.
                    if (value instanceof PostReadHook) {
                        ((PostReadHook)value).onLoaded();
                    }
                    return value;
                }
            };
    }
}
