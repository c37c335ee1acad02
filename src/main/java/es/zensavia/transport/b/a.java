package es.zensavia.transport.b;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Ajustes de la aplicacion, leidos de zensavia.properties.
 */
public class a extends PropertiesConfiguration {

    private static a instancia;

    private a() throws ConfigurationException {
        super("zensavia.properties");
    }

    /**
     * La instancia de los ajustes.
     */
    public static synchronized a b() {
        if (instancia == null) {
            try {
                instancia = new a();
            } catch (ConfigurationException e) {
                throw new IllegalStateException(e);
            }
        }
        return instancia;
    }

    /**
     * El ajuste booleano con su valor por defecto.
     */
    public boolean a(String clave, boolean porDefecto) {
        return getBoolean(clave, porDefecto);
    }
}
