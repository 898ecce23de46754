package lt.garlanor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Fixed buffer of MAX ints. Emitting beyond MAX throws ArrayIndexOutOfBoundsException. indProsIstr
 * is both the next free slot and the count of ints emitted.
 */
public class Codice {
    private int eseguibile[];
    private int indProsIstr = 0; // indice della prossima istruzione
    private String nomeEseguibile;

    private static int MAX = 10000;

    /** 
       *  pre: nomeEseguibile != null
       * post: 1) e' stato creato il codice eseguibile e
       *          l'indice con valore 0
       *       2) il nome dell'eseguibile e' nomeEseguibile
       */
    public Codice(String nomeEseguibile) {
        eseguibile = new int[MAX];
        this.nomeEseguibile = nomeEseguibile;
    } // Codice

    /** 
       *  pre: b e' un'istruzione o un parametro di un'istruzione
       * post: l'istruzione puntata dall'indice e' stata generata,
       *       l'indice e' stato incrementato
       */
    public void genera(int b) {
        eseguibile[indProsIstr++] = b;
    }

    /** 
       *  pre: b e c sono rispettivamente un'istruzione e il suo parametro
       * post: l'istruzione puntata dall'indice e' stata generata,
       *       l'indice e' stato incrementato
       */
    public void genera(int b, int c) {
        eseguibile[indProsIstr++] = b;
        eseguibile[indProsIstr++] = c;
    }

    /** 
       *  pre: b e' un'istruzione
       * post: la istr puntata dall'indice e' stata 
       *       generata parzialmente
       *       il valore restituito e' indirizzoIstr
       *       l'indice e' stato incrementato
       */
    public int generaParziale(int b) {
        // Writes the opcode and a 0 placeholder operand, and returns the placeholder's address so
        // completaIstruzione can fill it once the target is known. Starting at index 5, the opcode
        // goes to 5, 0 goes to 6, it returns 6, and the index becomes 7.
        eseguibile[indProsIstr++] = b;
        eseguibile[indProsIstr] = 0;

        return indProsIstr++;
    }

    /** 
       *  pre: --
       * post: restituisce l'indirizzo della prossima istruzione
       */
    public int indirizzoProssimaIstruzione() {
        return indProsIstr;
    }

    /**
     * Overwrites one slot, normally one returned by generaParziale. The index does not move.
     */
    public void completaIstruzione(int indirizzoIstr, int indirizzobyteCodice) {
        eseguibile[indirizzoIstr] = indirizzobyteCodice;
    }


    /** 
       *  pre: --
       * post: le istruzioni generate sono state scritte nel file binario
       */
    public void fineCodice() throws IOException {
        // Only slots below indProsIstr are written, as ints on an object stream. The Macchina
        // constructor reads this format back with readInt.
        ObjectOutputStream out = 
                new ObjectOutputStream(new FileOutputStream(nomeEseguibile));

        for (int i = 0; i < indProsIstr; i++) {
            out.writeInt(eseguibile[i]);
        }

        out.flush();
        out.close();
    }
}
