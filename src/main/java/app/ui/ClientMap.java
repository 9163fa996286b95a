package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.LongMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Estrutura de dados e decodificador para mapas (cabeçalho JTME_DATA).
 * Faz a descompactação GZIP em memória e a leitura indexada dos tiles.
 */
public final class ClientMap {

    private int width;
    private int height;
    private int depth;
    public final LongMap<short[]> tileData = new LongMap<>();
    /**
     * Kept separately because the constructor XORs the caller's array in place.
     */
    private byte[] rawBytes; // Cópia dos bytes originais, antes da decodificação

    /**
     * The passed array is modified in place. On any read failure the map keeps its dimensions but
     * has no tiles.
     */
    public ClientMap(byte[] bytesDelMapa) {
        this.rawBytes = bytesDelMapa.clone();

        // Remove a ofuscação XOR (0x5f) aplicada aos bytes do mapa
        for (int i = 0; i < bytesDelMapa.length; i++) bytesDelMapa[i] ^= 0x5f;

        ByteArrayInputStream bais = new ByteArrayInputStream(bytesDelMapa);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(bais)))) {

            // 0. Verifica o Magic Header JTME_DATA
            String header = in.readUTF();
            if (!header.equals("JTME_DATA")) {
                throw new IOException("Arquivo de mapa inválido ou corrompido (Header incorreto).");
            }

            // 1. Lê as propriedades do mapa
            depth = in.readShort();
            width = in.readUnsignedShort();
            height = in.readUnsignedShort();

            // 2. Lê cada tile: posição x/y, andar e a lista de IDs
            try {
                // Reading stops when the stream reports no bytes. A tile cut off mid-record ends
                // in EOFException, and the tiles read before it are kept.
                while (in.available() > 0) {
                    int x = in.readUnsignedShort();
                    int y = in.readUnsignedShort();
                    byte z = in.readByte(); // Layer/Andar atual

                    // Signed byte, so a count above 127 is negative. The array allocation then
                    // throws and every tile is cleared.
                    byte tileAmount = in.readByte();
                    short[] layers = new short[tileAmount];

                    for (int i = 0; i < tileAmount; i++) {
                        layers[i] = in.readShort(); // Lê o ID do tile
                    }

                    // A repeated x/y/z replaces the earlier layers.
                    tileData.put( packKey( x, y, z ), layers );
                }
            } catch (EOFException eof) {
                // Fim do arquivo ignorado (end-of-stream)
            }

        } catch (Exception e) {
            // Any other failure, including a bad header, empties tileData.
            Gdx.app.error("ClientMap", "Error", e);
            tileData.clear();
        }
    }

    /**
     * Retorna o array de layers do tile.
     */
    public short[] getTileData(int x, int y, int z) {
        // Returns null when no tile was stored for that position.
        return tileData.get(packKey(x, y, z));
    }

    /** Compacta x, y e z em 1 única dimensão do tipo LONG (64 Bits) */
    public static long packKey(int x, int y, int z) {
        // y uses bits 0-29 and x uses bits 30-59, each masked to 30 bits. Only the low 4 bits of z
        // survive in bits 60-63. Example: packKey(1, 2, 0) = 1073741826.
        return ((z & 0xFFL) << 60) | ((x & 0x3FFFFFFFL) << 30) | (y & 0x3FFFFFFFL);
    }
}
