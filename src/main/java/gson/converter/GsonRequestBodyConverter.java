/*
 * Retrofit converter that writes a value as UTF-8 JSON through a Gson TypeAdapter and wraps the
 * bytes in an application/json request body. convert casts its argument to T without a check and
 * passes it to toRequestBody, where all the work happens.
 */
package gson.converter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import retrofit2.Converter;

/**
 * Serializes values into UTF-8 encoded JSON request bodies using a Gson {@link TypeAdapter}.
 *
 * @see GsonConverterFactory
 */
final class GsonRequestBodyConverter<T> implements Converter
{

    private static final MediaType      MEDIA_TYPE = MediaType.get( "application/json; charset=UTF-8" );
    private static final Charset        UTF_8      = Charset.forName( "UTF-8" );
    private final        Gson           gson;
    private final        TypeAdapter<T> adapter;

    GsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter)
    {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public Object convert( Object value ) throws IOException
    {
        // With T erased, this cast checks nothing; a value of the wrong type only fails later,
        // inside adapter.write.
        return toRequestBody( (T) value );
    }

    public RequestBody toRequestBody( T value) throws IOException
    {
        // The whole JSON is built in an in-memory okio Buffer before the body exists, so its size
        // is bounded by available memory.
        Buffer buffer = new Buffer();
        OutputStreamWriter writer = new OutputStreamWriter( buffer.outputStream(), UTF_8 );
        JsonWriter jsonWriter = gson.newJsonWriter( writer );
        adapter.write( jsonWriter, value );
        // Closing the JsonWriter flushes the OutputStreamWriter into the buffer; without it, the
        // buffer could be missing bytes the writer still holds.
        jsonWriter.close();
        // readByteString drains the buffer into an immutable ByteString, so the resulting body can
        // be written more than once.
        return RequestBody.create( MEDIA_TYPE, buffer.readByteString() );
    }
}
