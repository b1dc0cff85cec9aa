package au.com.dalvovel.android;

import au.com.dalvovel.foodapi.FoodApiServer;

import java.io.IOException;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the food API replacement and points the app at it before Robolectric creates the first
 * application, whose start loads texts from it. The server lives outside the sandbox; tests reach
 * it through AppTestCase.
 */
public class AppTestRunner extends RobolectricTestRunner {
    static final String SERVER_PROPERTY = "dalvovel.test.api.server";

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        synchronized (AppTestRunner.class) {
            if (System.getProperties().get(SERVER_PROPERTY) == null) {
                FoodApiServer server;
                try {
                    server = FoodApiServer.start(0);
                } catch (IOException e) {
                    throw new InitializationError(e);
                }
                String url = server.getUrl();
                System.getProperties().put(SERVER_PROPERTY, server);
                System.setProperty("dalvovel.api.url", url);
                System.setProperty("dalvovel.cdn.url", url + "images/");
            }
        }
    }
}
