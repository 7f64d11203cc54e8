package com.lorretix.cse.arkenstone.safe_beta.prefs;

import d.f.c.a0.c_2;
import d.f.c.v;
import d.f.c.w;
import d.f.c.z.a;

// Calls onLoaded() on every deserialized object that implements PostReadHook
public class CallbackTypeAdapterFactory implements w {
    public interface PostReadHook {
        void onLoaded();
    }

        /**
         * For every type, wraps the next adapter in the chain (skipping this factory) so that
         * writing is unchanged and reading runs the hook.
         */
        @Override
        public <T> v<T> a(final d.f.c.f_2 gson, final a<T> type) {
            final v<T> delegate = gson.o(this, type);
            return new v<T>() {
                @Override
                public void d(c_2 out, T value) {
                    delegate.d(out, value);
                }
                @Override
                public T b(d.f.c.a0.a in) {
                    T value = delegate.b(in);
                    // The hook runs after the whole object is read, so onLoaded sees every field
                    // filled; a null value does not match instanceof and is returned without it.
                    if (value instanceof PostReadHook) {
                        ((PostReadHook)value).onLoaded();
                    }
                    return value;
                }
            };
    }
}
