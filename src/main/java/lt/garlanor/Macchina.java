/*
 * Loads a program stored as a sequence of ints, in the format Codice.fineCodice writes, into a
 * code table and interprets it as a stack machine. The stack grows upward in the same memory array
 * that absolute PUSH and POP addresses reach. Each instruction is an opcode, followed by one
 * operand word for PUSH, PUSHIMM, POP and the direct jumps. main reads the options, builds a
 * Macchina, then may print a listing and run esegui. The listing and the per-step debug trace
 * share getFineEStringa, which formats one instruction and returns where the next one starts.
 */
package lt.garlanor;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;

public class Macchina {
    /**
     * File name used when no non-option argument is given.
     */
    public static final String ESEG_DEFAULT = "eseguibile";
    /**
     * Line read by INPUTCH and consumed one char at a time across instructions; null means the
     * next INPUTCH reads a fresh line.
     */
    private String buffer = null;
    /**
     * Position in buffer of the next char that INPUTCH will push.
     */
    private int bufferIndex;

    /**
     * Opcodes; PUSHIMM pushes its operand itself, the IND forms take an address from the stack,
     * and POPIMM just drops the top.
     */
    public static final int PUSH     = 0;
    public static final int PUSHIND  = 1;
    public static final int PUSHIMM  = 2;
    public static final int POP      = 3;
    public static final int POPIND   = 4;
    public static final int POPIMM   = 5;
    public static final int ADD      = 10;
    public static final int SUB      = 11;
    public static final int MUL      = 12;
    public static final int DIV      = 13;
    public static final int JUMP     = 20;
    public static final int JZERO    = 21;
    public static final int JNZERO   = 22;
    public static final int JGTZ     = 23;
    public static final int JGEZ     = 24;
    public static final int JLTZ     = 25;
    public static final int JLEZ     = 26;
    public static final int JUMPIND  = 27;
    public static final int INPUT    = 30;
    public static final int OUTPUT   = 31;
    public static final int OUTPUTCH = 32;
    public static final int MOVESP   = 33;
    public static final int PUSHPC   = 34;
    public static final int PUSHSP   = 35;
    public static final int PUSHSIZE = 36;
    public static final int INPUTCH  = 37;
    public static final int HALT     = 50;

    /**
     * Sizes of the code table and of data memory; PUSHSIZE pushes DIM_MEMO.
     */
    private static int DIM_CODICE = 10000;
    private static int DIM_MEMO = 10000;

    private int codice[]; // tabella per memorizzare le istruzioni
    private int memo[]; // memoria dati e stack
    private int sp; // stack pointer
    private int pc; // program counter
    /**
     * Equals the number of ints read from the file; the listing stops here.
     */
    private int lungCodice; // lunghezza del codice
    private boolean debug = false;

    public static void main(String... args) {
        String nomeFile = ESEG_DEFAULT;

        boolean debug = false;
        boolean visualizza = false;
        boolean esegui = true;

        // Each argument starting with '-' is scanned char by char: l lists, L lists without
        // running, d traces, and other chars are ignored. Any other argument is taken as the file
        // name, and the last one wins.
        for (int i = 0; i < args.length; i++) {
            if (args[i].charAt(0) == '-') {
                for (int j = 0; j < args[i].length(); j++) {
                    switch (args[i].charAt(j)) {
                    case 'l':
                        visualizza = true;
                        break;
                    case 'L':
                        visualizza = true;
                        esegui = false;
                        break;
                    case 'd':
                        debug = true;
                        break;
                    }
                }
            } else {
                nomeFile = args[i];
            }
        }

        try {
            Macchina macchina = new Macchina(nomeFile, debug);

            // The listing comes before execution, so with -l the program is printed and then run.
            if (visualizza) {
                macchina.visualizza();
            }

            if (esegui) {
                macchina.esegui();
            }
        } catch (IOException ioe) {
            System.err.println("errore di lettura");
        } catch (RuntimeException re) {
            System.err.println(re.toString());
        }
    }

    public Macchina(String nomeFile) throws IOException {
        codice = new int[DIM_CODICE];
        memo = new int[DIM_MEMO];

        ObjectInputStream in = 
                new ObjectInputStream(new FileInputStream(nomeFile));
        int i = 0;

        // Reads until end of file. The index is advanced before readInt throws EOFException, so
        // after n ints i is n + 1 and lungCodice becomes n. For example, three ints leave i at 4
        // and lungCodice at 3.
        try {
            while (true) {
                codice[i++] = in.readInt();
            }
        } catch (EOFException e) {
            lungCodice = i - 1;
        } finally {
            in.close();
        }
    }

    /**
     * Same load, then turns on printing of each instruction before it executes.
     */
    public Macchina(String nomeFile, boolean debug) throws IOException {
        this(nomeFile);
        this.debug = debug;
    }

    public void esegui() throws IOException {
        // An sp of -1 marks an empty stack, so the first push writes memo[0].
        sp = -1;
        pc = 0;
        BufferedReader input = 
                new BufferedReader(new InputStreamReader(System.in));

        boolean fine = false;

        do {
            if (debug) {
                System.out.println(istrToString(pc));
            }

            // pc is advanced past the opcode before dispatch, so inside each case codice[pc] is
            // the operand word when there is one.
            switch (codice[pc++]) {
            case PUSH:
                memo[++sp] = memo[codice[pc++]];
                break;
            case PUSHIND:
                // Replaces the top, taken as an address, with the value stored there; sp is
                // unchanged.
                memo[sp] = memo[memo[sp]];
                break;
            case PUSHIMM:
                memo[++sp] = codice[pc++];
                break;
            case POP:
                memo[codice[pc++]] = memo[sp--];
                break;
            case POPIND:
                // Expects the address just below the value, and pops both. With a stack of [..,
                // 50, 9], memo[50] becomes 9 and sp drops by 2.
                memo[memo[sp - 1]] = memo[sp];
                sp = sp - 2;
                break;
            case POPIMM:
                sp--;
                break;
            case ADD:
                // Binary ops combine the two top entries into the lower slot, with the lower entry
                // as left operand: stack [7, 3] under SUB leaves [4]. DIV truncates toward zero
                // and throws ArithmeticException on a zero divisor.
                memo[sp - 1] = memo[sp - 1] + memo[sp];
                sp--;
                break;
            case SUB:
                memo[sp - 1] = memo[sp - 1] - memo[sp];
                sp--;
                break;
            case MUL:
                memo[sp - 1] = memo[sp - 1] * memo[sp];
                sp--;
                break;
            case DIV:
                memo[sp - 1] = memo[sp - 1] / memo[sp];
                sp--;
                break;
            case JUMP:
                // The operand is an absolute index into codice.
                pc = codice[pc];
                break;
            case JZERO:
                // Conditional jumps always pop the tested value. When the test fails, pc++ skips
                // the target word so execution continues at the next opcode.
                if (memo[sp--] == 0) {
                    pc = codice[pc];
                } else {
                    pc++;
                }

                break;
            case JNZERO:
                if (memo[sp--] != 0) {
                    pc = codice[pc];
                } else {
                    pc++;
                }

                break;
            case JGTZ:
                if (memo[sp--] > 0) {
                    pc = codice[pc];
                } else {
                    pc++;
                }

                break;
            case JGEZ:
                if (memo[sp--] >= 0) {
                    pc = codice[pc];
                } else {
                    pc++;
                }

                break;
            case JLTZ:
                if (memo[sp--] < 0) {
                    pc = codice[pc];
                } else {
                    pc++;
                }

                break;
            case JLEZ:
                if (memo[sp--] <= 0) {
                    pc = codice[pc];
                } else {
                    pc++;
                }

                break;
            case JUMPIND:
                // Pops the target address from the stack; no operand word follows.
                pc = memo[sp--]; 
                break;
            case INPUT:
                // Flushes pending output before blocking and discards any partly read INPUTCH
                // line. The whole line must be an integer; otherwise, or at end of input, parseInt
                // throws NumberFormatException.
                System.out.flush();
                buffer = null;
                memo[++sp] = Integer.parseInt(input.readLine());

                break;
            case INPUTCH:
                // The first INPUTCH after a consumed line, or after an INPUT, reads a new line.
                // Its chars are then pushed one per instruction as their code values.
                if (buffer == null) {
                    buffer = input.readLine();
                    bufferIndex = 0;
                }

                if (buffer == null || bufferIndex == buffer.length()) {
                    // Clearing buffer makes the next INPUTCH read a fresh line. An empty line, or
                    // the end of input, pushes 0 at once.
                    memo[++sp] = 0; // fine riga
                    buffer = null;
                } else {
                    memo[++sp] = buffer.charAt(bufferIndex++);
                }

                break;
            case OUTPUT:
                System.out.print(memo[sp--]);
                break;
            case OUTPUTCH:
                System.out.print((char) memo[sp--]);
                break;
            case MOVESP:
                // The value on top becomes the new stack pointer; for example, a top of 20 makes
                // sp 20.
                sp = memo[sp];
                break;
            case PUSHPC:
                // pc already points past PUSHPC, so the pushed value is the address of the next
                // instruction.
                memo[++sp] = pc;
                break;
            case PUSHSP:
                // sp is incremented before the store, so the pushed value is the address of its
                // own slot: from sp 4 it writes 5 into memo[5].
                sp++;
                memo[sp] = sp;
                break;
            case PUSHSIZE:
                sp++;
                // Pushes the memory size, which is the first address past the end of memo.
                memo[sp] = DIM_MEMO;
                break;
            case HALT:
                fine = true;
                break;
            default:
                // Also reached when pc lands on an operand word whose value is not an opcode.
                throw new RuntimeException("istruzione sconosciuta");
            }
        } while (!fine);
    }

    /**
     * Pairs the next instruction's address with the formatted text, so one decoder serves both the
     * listing and the debug trace.
     */
    private class InteroEStringa { //per usare una unica funzione
        //pensata per controllare la
        // stampa delle istruzioni sia per
        // il debug sia per la toString
        public int intero;
        public String stringa;

        public InteroEStringa(int intero, String stringa) {
            this.intero = intero;
            this.stringa = stringa;
        }
    }

    // restituisce l'indirizzo dell'istruzione successiva e
    // il testo dell'istruzione all'indirizzo i
    private InteroEStringa getFineEStringa(int i) {
        // Pads with digits(lungCodice) - digits(i) + 1 spaces to right-align addresses: with
        // lungCodice 120, address 7 gets 3 spaces and address 100 gets 1.
        String iniziale = "";

        for (int k = 
             (String.valueOf(lungCodice)).length() - (String.valueOf(i)).length(); 
             k >= 0; k--) {
            iniziale += " ";
        }
        String stringa;

        switch (codice[i]) {
        case PUSH:
            // The first i++ prints the opcode's address and moves on to the operand; codice[i++]
            // prints the operand and moves past it, so i ends at the next instruction.
            stringa = iniziale + i++ + " PUSH   " + codice[i++];
            break;
        case PUSHIND:
            // Instructions without an operand advance i by one. A * suffix marks the indirect form
            // and = marks the immediate one.
            stringa = iniziale + i++ + " PUSH*";
            break;
        case PUSHIMM:
            stringa = iniziale + i++ + " PUSH=  " + codice[i++];
            break;
        case POP:
            stringa = iniziale + i++ + " POP    " + codice[i++];
            break;
        case POPIND:
            stringa = iniziale + i++ + " POP*";
            break;
        case POPIMM:
            stringa = iniziale + i++ + " POP=";
            break;
        case ADD:
            stringa = iniziale + i++ + " ADD";
            break;
        case SUB:
            stringa = iniziale + i++ + " SUB";
            break;
        case MUL:
            stringa = iniziale + i++ + " MUL";
            break;
        case DIV:
            stringa = iniziale + i++ + " DIV";
            break;
        case JUMP:
            stringa = iniziale + i++ + " JUMP   " + codice[i++];
            break;
        case JZERO:
            stringa = iniziale + i++ + " JZERO  " + codice[i++];
            break;
        case JNZERO:
            stringa = iniziale + i++ + " JNZERO " + codice[i++];
            break;
        case JGTZ:
            stringa = iniziale + i++ + " JGTZ   " + codice[i++];
            break;
        case JGEZ:
            stringa = iniziale + i++ + " JGEZ   " + codice[i++];
            break;
        case JLTZ:
            stringa = iniziale + i++ + " JLTZ   " + codice[i++];
            break;
        case JLEZ:
            stringa = iniziale + i++ + " JLEZ   " + codice[i++];
            break;
        case JUMPIND:
            stringa = iniziale + i++ + " JUMP*";
            break;
        case INPUT:
            stringa = iniziale + i++ + " INPUT";
            break;
        case INPUTCH:
            stringa = iniziale + i++ + " INPUTCH";
            break;
        case OUTPUTCH:
            stringa = iniziale + i++ + " OUTPUTCH";
            break;
        case OUTPUT:
            stringa = iniziale + i++ + " OUTPUT";
            break;
        case MOVESP:
            stringa = iniziale + i++ + " MOVESP";
            break;
        case PUSHPC:
            stringa = iniziale + i++ + " PUSHPC";
            break;
        case PUSHSP:
            stringa = iniziale + i++ + " PUSHSP";
            break;
        case PUSHSIZE:
            stringa = iniziale + i++ + " PUSHSIZE";
            break;
        case HALT:
            stringa = iniziale + i++ + " HALT";
            break;
        default:
            // Unknown opcodes stop the listing just as they stop execution.
            throw new RuntimeException("istruzione sconosciuta");

        }
        return new InteroEStringa(i, stringa);
    }

    /**
     * Text of the single instruction at i, as used by the debug trace in esegui.
     */
    public String istrToString(int i) {
        return getFineEStringa(i).stringa;
    }

    public String toString() {
        String res = "";
        int i = 0;

        // Walks from address 0 using each returned next address, adding one line per instruction,
        // until lungCodice is reached.
        while (i < lungCodice) {
            InteroEStringa ies = getFineEStringa(i);
            i = ies.intero;
            res = res + ies.stringa + "\n";
        }
        return res;
    }

    /**
     * Prints the full listing from toString on standard output.
     */
    public void visualizza() {
        System.out.println(this.toString());
    }
}
