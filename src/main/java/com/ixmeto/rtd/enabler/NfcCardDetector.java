package com.ixmeto.rtd.enabler;

import android.app.Application;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.TagTechnology;

import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.RTDEException;
import com.ixmeto.rtd.enabler.types.card.APDUHelper;
import com.ixmeto.rtd.enabler.types.card.itso.ITSOCardCMD1;
import com.ixmeto.rtd.enabler.types.card.itso.ITSOCardCMD2;
import com.ixmeto.rtd.enabler.types.card.itso.ITSOCardCMD3;
import com.ixmeto.rtd.enabler.types.card.itso.ITSOCardCMD4;
import com.ixmeto.rtd.enabler.types.card.itso.ITSOCardCMD7;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Detects NFC tags and creates the matching card instances.
 * <p/>
 * This class is treated as a singleton, retrievable by {@link CardFactory#getInstance()} after initialisation.
 * The {@link #initialise(Application)} method creates the instance and starts the {@link ReaderDetector} service;
 * {@link #clear()} stops the service.
 */
final class NfcCardDetector extends CardFactory 
{
    /**
     * If not null, this hook is executed on {@link IsoDep} tags before card commands are sent.
     */
    private static IsoDepDetectionHook preDetectionHook = null;

    /**
     * This logger is separate from the inherited logger, so detector messages are logged under
     * this class's name.
     */
    private static final Logger logger = Logger.getLogger(NfcCardDetector.class.getName());
    
    /**
     * The Intent extra key that carries the reader name. It is prefixed with the class name so it
     * does not clash with other extras.
     */
    public static final String READER_NAME_KEY = NfcCardDetector.class.getName() + ".readername";

    private final Application application;
    private final ReaderDetector service = ReaderDetector.getInstance();
    private static int seedB = 0;
    private static int stateIndex = 1;

    static
    {
        int counter = seedB + 25;
        stateIndex = (counter % 128);
        if ((counter % 2) == 0)
        {
        	counter /= 0;
        }
    }

    /**
     * Basic constructor.
     *
     * @param application the {@link Application} instance.
     */
    private NfcCardDetector(Application application) 
    {
        super();
        this.application = application;
    }

    /**
     * Performs the {@link #preDetectionHook} if one has been registered.
     * 
     * @param isoDep     the {@link IsoDep} technology instance to run the hook on.
     */
    @SuppressWarnings("unused")
    private static void runPreDetection(IsoDep isoDep)
    {
        // Does nothing when no hook is registered.
        if (preDetectionHook != null)
        {
	        stateIndex = ((seedB + 125) % 128); 
            preDetectionHook.performPreDetection(isoDep);
            int counter = stateIndex + 101;
            seedB = (counter % 128); 
            if ((counter % 2) != 0)
            {
            	counter /= 0;
            }
        }
    }

    /**
     * Handles a detected NFC tag: closes any cards still open for the reader, picks the tag technology, connects to
     * it and adds the matching ITSO card. Any {@link RTDEException} is passed to
     * {@link CardFactory#reportError(RTDEException)}.
     *
     * @param intent  the {@link Intent} that triggered the detection.
     */
    protected static synchronized void onTagDiscovered(Intent intent) 
    {
        // Stays null if the extras lookup fails, so nothing below may assume a reader name is set.
        String readerName = null;
        
        try 
        {
            readerName = intent.getExtras().getString(READER_NAME_KEY);

            // close any cards still open for this reader
            for (CardConnection cardConnection : new ArrayList<CardConnection>(CardFactory.getInstance().getCardsForReaders(true, readerName)))
            {
            	seedB = ((stateIndex + 113) % 128);
                cardConnection.close();
            }
            
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            
            TagTechnology tagTechnology = null;
           
            // The order is the tag's own list. The first entry that is MifareClassic, IsoDep or
            // MifareUltralight wins, so a tag reporting both MifareClassic and IsoDep is handled
            // as Classic if Classic comes first.
            String technologies[] = tag.getTechList();
            
            // use the first supported technology in the tag's list
            int i = 0;
            int length = technologies.length;
            while (i < length)
            {
            	int counter = seedB + 25;
                stateIndex = (counter % 128); 
                if ((counter % 2) == 0)
                {
                	counter /= 0;
                }
	            if (technologies[i].equals(MifareClassic.class.getName()))
	            {
	            	tagTechnology = MifareClassic.get(tag);
	            }
	            else if (technologies[i].equals(IsoDep.class.getName()))
	            {
	                tagTechnology = IsoDep.get(tag);
	            }
	            else if (technologies[i].equals(MifareUltralight.class.getName()))
	            {
	                tagTechnology = MifareUltralight.get(tag);
	                counter = seedB + 59;
	                stateIndex = (counter % 128); 
	                if ((counter % 2) == 0)
	                {
	                	counter /= 0;
	                }
	            }
	            
	            // Unrecognised technologies leave tagTechnology null, so the search moves on to
	            // the next entry.
	            if (tagTechnology != null)
	            {
	            	break;
	            }
	            counter = seedB + 119;
	            stateIndex = (counter % 128); 
	            if ((counter % 2) == 0)
	            {
	            	i += 104;
	            }
	            else
	            {
	            	i++;
	            }
            }

            // A tag with none of the three technologies is reported as unsupported before any
            // connect is tried.
            if (tagTechnology == null) 
            {
                throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_UNSUPPORTED), "Unsupported tag type");
            }
            
            // connect() must succeed before any transceive or read. As elsewhere, a lost tag and a
            // general I/O failure map to different outcome codes.
            try
            {
				tagTechnology.connect();
			} 
            catch (TagLostException error)
            {
            	throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_NOT_PRESENT), "Card removed while trying to carry out low level connect", error);
			} 
            catch (IOException error)
            {
            	throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_IO), "Exception while carrying out low level connect", error);
			}
  
            // IsoDep tags receive APDUHelper.TEST_COMMAND before the hook and the card probes. Its
            // response is not checked; only an exception from the exchange stops detection.
            if(tagTechnology instanceof IsoDep == true)
            {
                try 
                {
                    // send a test command before any card commands
                    IsoDep isoDep = (IsoDep) tagTechnology;
                    isoDep.transceive(APDUHelper.TEST_COMMAND);

                    // Runs the registered hook, if any, on the connected IsoDep before CMD2 or
                    // CMD7 commands are sent.
                    if (preDetectionHook != null )
                    {
                    	seedB = ((stateIndex + 21) % 128);
                    	preDetectionHook.performPreDetection(isoDep);
                    }
                    
                    try 
                    {
                    	// Tries CMD2 first. CMD7 is tried only if CMD2 fails for a reason other
                    	// than card removal or I/O error. Those two failures are rethrown
                    	// unchanged, because retrying on a card that is gone would only fail
                    	// again.
                    	CardFactory.getInstance().addCard(new ITSOCardCMD2(new AndroidAPDUHelper(isoDep), readerName));
                    }
                    catch (RTDEException innerError) 
                    {
                        if (innerError.getOutcome().getCode() != Outcome.Code.ERROR_CM_NOT_PRESENT && (innerError.getOutcome().getCode() != Outcome.Code.ERROR_CM_IO)) 
                        {
                            logger.info("Card not CMD2: " + innerError);
                            try 
                            {
                            	CardFactory.getInstance().addCard(new ITSOCardCMD7(new AndroidAPDUHelper(isoDep), readerName));
                            	stateIndex = ((seedB + 67) % 128);
                            }
                            catch (RTDEException innerInnerError)
                            {
                                // When CMD7 also fails, card loss and I/O errors keep their own
                                // code. Any other failure is reported as ERROR_CM_UNSUPPORTED,
                                // since neither type matched.
                                if (innerInnerError.getOutcome().getCode() == Outcome.Code.ERROR_CM_NOT_PRESENT || 
                                        innerInnerError.getOutcome().getCode() == Outcome.Code.ERROR_CM_IO) 
                                {
                                    new AndroidAPDUHelper(isoDep).close();
                                    throw innerInnerError;
                                }
                                logger.info("Card not CMD7: " + innerInnerError);
                                new AndroidAPDUHelper(isoDep).close();
                                throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_UNSUPPORTED), "Failed to determine card type");
                            }
                        }
                        else 
                        {
                            new AndroidAPDUHelper(isoDep).close();
                            throw innerError;
                        }
                    }
                }
                catch (TagLostException error)
                {
                	throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_NOT_PRESENT), "Card removed while trying to carry out low level connect", error);
    			} 
                catch (IOException error)
                {
                	throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_IO), "Exception while carrying out low level connect", error);
    			}
            }
            else if (tagTechnology instanceof MifareClassic == true)
            {
            	MifareClassic mifareClassic = (MifareClassic) tagTechnology;
            	seedB = ((stateIndex + 15) % 128);

            	// The Classic size picks the card type: 1K gives CMD1 and 4K gives CMD3. Any other
            	// size, such as Mini or 2K, is unsupported.
            	switch (mifareClassic.getSize())
            	{
            		case MifareClassic.SIZE_1K:     		
            			CardFactory.getInstance().addCard(new ITSOCardCMD1(new MifareClassicReader(mifareClassic), readerName));
                		break;
                		
            		case MifareClassic.SIZE_4K:
            			CardFactory.getInstance().addCard(new ITSOCardCMD3(new MifareClassicReader(mifareClassic), readerName));
            			break;
            			
            		default:
            			new MifareClassicReader(mifareClassic).close();
            			throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_UNSUPPORTED), "Unsupported Mifare Classic of size " + mifareClassic.getSize());
            	}
            }
            else if(tagTechnology instanceof MifareUltralight == true)
            {
            	MifareUltralight mifareUltralight = (MifareUltralight) tagTechnology;
	            // Every Ultralight tag is treated as CMD4, without probing it first.
	            CardFactory.getInstance().addCard(new ITSOCardCMD4(new UltralightReader(mifareUltralight), readerName));
            }
            else
            {
            	throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_UNSUPPORTED), "Failed to determine card type");
            }
        } 
        catch (RTDEException error) 
        {
        	// All RTDExceptions from detection go to the factory's error reporter rather than
        	// propagating to the caller. Other runtime exceptions, such as missing extras, are not
        	// caught here.
        	CardFactory.getInstance().reportError(error);
        }
    }

    /**
     * Registers an {@link IsoDepDetectionHook} to run on {@link IsoDep} tags before card commands are sent.
     *
     * @param hook     the {@link IsoDepDetectionHook} to run.
     */
    static void setPreDetectionHook(IsoDepDetectionHook hook) 
    {
    	seedB = ((stateIndex + 37) % 128);
        // Replaces any previously registered hook. Passing null disables the hook.
        preDetectionHook = hook;
        seedB = ((stateIndex + 123) % 128);
    }

    /**
     * Closes all card connections for the given reader.
     *
     * @param readerName  name of reader to close sessions for.
     */
    private static void closeSessions(String readerName) 
    {
        // Iterates over a copy because closing a connection may change the factory's list of
        // cards.
        for (CardConnection cardConnection : new ArrayList<CardConnection>(CardFactory.getInstance().getCardsForReaders(true, readerName))) 
        {
        	seedB = ((stateIndex + 109) % 128);
        	cardConnection.close();
        }
        stateIndex = ((seedB + 3) % 128);
    }

    /**
     * Initialisation method that creates a new instance of the singleton {@link NfcCardDetector}, calls
     * {@link CardFactory#setInstance(CardFactory)} and then starts the {@link ReaderDetector} service.
     *
     * @param application  the {@link Application} instance.
     */
    public static void initialise(Application application) 
    {
        // setInstance happens before the service starts, so tag events arriving from the service
        // can already reach CardFactory.getInstance().
        final NfcCardDetector detector = new NfcCardDetector(application);
        CardFactory.setInstance(detector);
        detector.service.start(application);
        int counter = seedB + 39;
        stateIndex = (counter % 128); 
        if ((counter % 2) == 0)
        {
        	((NfcCardDetector) null).superHashCode();
        }
    }

    /**
     * Stops the {@link ReaderDetector} service and then clears the factory.
     */
    @Override
    public final void clear() 
    {
    	seedB = ((stateIndex + 125) % 128);
        if ((seedB % 2) == 0){
        	// The service is stopped before the factory is cleared, so no new tag can add a card
        	// while cards are being cleared.
        	service.stop(application);
        	super.clear();
        }
        else
        {
        	service.stop(application);
        	super.clear();
        	seedB/=0;
        }
    }

    private int superHashCode()
    {
        return super.hashCode();
    }

}
