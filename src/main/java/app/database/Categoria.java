package app.database;

/**
 * Bean con los datos de las categorias
 */
public class Categoria {

    /**
     * Row id. The row with id 0 is returned for every list by the list queries.
     */
    private long id;
    private String nombre;
    private int color;
    /**
     * Order 0 marks a default category, and at most one per list is expected.
     */
    private int orden;

    public int getColor() {
        return color;
    }

    public long getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    /**
     * Orden de la categoria con respecto a las demas.
     *
     * @return the orden
     */
    public int getOrden() {
        return this.orden;
    }

    public void setColor(final int color) {
        this.color = color;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public void setNombre(final String nombre) {
        this.nombre = nombre;
    }

    public void setOrden(final int orden) {
        this.orden = orden;
    }
}
