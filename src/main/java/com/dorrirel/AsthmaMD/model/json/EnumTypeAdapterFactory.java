/*
 * Serializes enum constants for Gson under their @SerializedName value, writing a JSON number when
 * that value is an integer. Reading is left to the adapter Gson would otherwise use. The factory
 * claims only concrete enum types. For each one it wraps the next adapter in Gson's chain: that
 * adapter handles read, while write looks up the annotation on the constant's field.
 */
package com.dorrirel.AsthmaMD.model.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Writes an enum constant as its @SerializedName value, a bare number where that value is one,
 * so that plain Gson reads it back through the same annotation.
 */
public class EnumTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Returning null hands non-enum types, and the raw Enum class itself, on to the other
        // factories.
        if (!Enum.class.isAssignableFrom(type.getRawType()) || type.getRawType() == Enum.class) {
            return null;
        }
        // Passing this factory as the skip point keeps Gson from returning this same adapter,
        // which would recurse into itself.
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }
                Enum<?> constant = (Enum<?>) value;
                String name = constant.name();
                try {
                    // Enum constants are public static fields named by name(), so getField finds
                    // each one. Without an annotation the plain name is kept.
                    SerializedName serializedName = constant.getDeclaringClass().getField(name).getAnnotation(SerializedName.class);
                    if (serializedName != null) {
                        name = serializedName.value();
                    }
                } catch (NoSuchFieldException e) {
                    throw new IOException(e);
                }
                // Example: @SerializedName("3") is written as 3 and "-1" as -1, while "A1" or
                // "1.5" stays a string. A digit run beyond the long range makes parseLong throw.
                if (name.matches("-?\\d+")) {
                    out.value(Long.parseLong(name));
                } else {
                    out.value(name);
                }
            }

            @Override
            public T read(JsonReader in) throws IOException {
                return delegate.read(in);
            }
        };
    }
}
