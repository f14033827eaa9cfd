package gson.converter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * A {@linkplain Converter.Factory converter factory} which uses Gson to serialize request bodies
 * to JSON and to deserialize JSON responses.
 */
public final class GsonConverterFactory extends Converter.Factory
{
    /**
     * Shared by every converter this factory creates, so one Gson configuration governs both
     * request and response bodies.
     */
    private final Gson gson;

    /**
     * Create an instance using a default {@link Gson} instance for conversion.
     */
    public static GsonConverterFactory create()
    {
        return createWithGson( new Gson() );
    }

    /**
     * Create an instance using {@code gson} for conversion.
     */
    public static GsonConverterFactory createWithGson( Gson gson )
    {
        // Rejecting null here makes a missing Gson fail at setup instead of on the first call.
        if ( gson == null ) throw new NullPointerException( "gson == null" );
        return new GsonConverterFactory( gson );
    }

    private GsonConverterFactory( Gson gson)
    {
        this.gson = gson;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit)
    {
        // The adapter is looked up once per declared type; the returned converter reuses it for
        // every response.
        TypeAdapter adapter = gson.getAdapter( TypeToken.get( type ) );
        return new GsonResponseBodyConverter<>( gson, adapter );
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit)
    {
        // Same as for responses: one adapter lookup per type, reused for every request body.
        TypeAdapter adapter = gson.getAdapter( TypeToken.get( type ) );
        return new GsonRequestBodyConverter<>( gson, adapter );
    }
}
