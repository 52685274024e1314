package it.raltefen.galtalio.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Legge le liste salvate dalle versioni precedenti: se il serialVersionUID nel file è diverso da
 * quello della classe locale, la classe viene letta con il descrittore locale.
 */
public class DecompressibleInputStream extends ObjectInputStream {

    public DecompressibleInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
        ObjectStreamClass descrittoreFile = super.readClassDescriptor();
        Class<?> classeLocale;
        try {
            classeLocale = Class.forName(descrittoreFile.getName(), false, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            return descrittoreFile;
        }
        ObjectStreamClass descrittoreLocale = ObjectStreamClass.lookup(classeLocale);
        if (descrittoreLocale != null && descrittoreLocale.getSerialVersionUID() != descrittoreFile.getSerialVersionUID()) {
            return descrittoreLocale;
        }
        return descrittoreFile;
    }
}
