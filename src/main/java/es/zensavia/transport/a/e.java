package es.zensavia.transport.a;

/**
 * Roles de usuario: d el administrador, a cualquier otro.
 */
public enum e {
    a,
    d
}
