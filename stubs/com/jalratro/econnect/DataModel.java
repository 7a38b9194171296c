// Stand-in for the econnect data dictionary: captions, labels, sentences and column models from DataModel.properties.
package com.jalratro.econnect;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class DataModel {
    private static DataModel instance;
    private final Properties texts = new Properties();
    /** What follows a key's name in a list of keys and their meanings. */
    public final String promptSymbol = "：";

    private DataModel() {
        try (InputStream in = DataModel.class.getResourceAsStream("DataModel.properties")) {
            texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized DataModel getDefault() {
        if (instance == null) {
            instance = new DataModel();
        }
        return instance;
    }

    /** The text of caption.KEY; the key itself when the dictionary lacks it. */
    public String getCaption(String key) {
        return texts.getProperty("caption." + key, key);
    }

    public String getLabel(String key) {
        return texts.getProperty("label." + key, key);
    }

    public String getSentence(String key) {
        return texts.getProperty("sentence." + key, key);
    }

    /**
     * The model TABLE.COLUMN as {type, caption}: type S (text), N or N.scale (number), T (time).
     */
    public String[] getModel(String model) {
        String spec = texts.getProperty("model." + model);
        if (spec == null) {
            throw new IllegalArgumentException("数据模型[" + model + "]不存在");
        }
        return spec.split(";", 2);
    }
}
