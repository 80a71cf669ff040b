/*
 * Holds 75 named long codes, one per sa_ name, running from 0 down to -74, each one lower than the
 * line above it, so every code is distinct. The fields are static and package-private, so only
 * classes in garant.ru.utils can read them by name, and the class has no methods of its own.
 */
package garant.ru.utils;

public class Evd {
    /**
     * Zero is the only non-negative code; every other entry is negative, so a sign test separates
     * sa_Empty from the rest.
     */
    static long sa_Empty                            = 0;          
    static long sa_TxtNormalANSI                    = -1;           
    static long sa_TxtNormalOEM                     = -2;              
    /**
     * The four header levels are consecutive, so level n maps to -2 - n; for example sa_TxtHeader3
     * is -2 - 3 = -5.
     */
    static  long sa_TxtHeader1                      = -3;             
    static long sa_TxtHeader2                       = -4;              
    static long sa_TxtHeader3                       = -5;             
    static long sa_TxtHeader4                       = -6;              
    static long sa_TxtOutOfDate                     = -7;             
    /**
     * sa_HyperLink is -8 while sa_HyperLinkCont and sa_ActiveHyperlink sit apart at -11 and -39,
     * so related link codes cannot be found by adjacency.
     */
    static long sa_HyperLink                        = -8;                
    static long sa_TxtComment                       = -9;              
    static long sa_ColorSelection                   = -10;               
    static long sa_HyperLinkCont                    = -11;             
    static long sa_ANSIDOS                          = -12;               
    static long sa_FoundWords                       = -13;             
    static long sa_NormalNote                       = -14;              
    static long sa_ArticleHeader                    = -15;           
    static long sa_ToLeft                           = -16;                
    static long sa_NormalTable                      = -17;              
    static long sa_NormalSBSLeft                    = -18;            
    static long sa_NormalSBSRight                   = -19;           
    static long sa_NormalTableList                  = -20;          
    static long sa_TechComment                      = -21;             
    static long sa_VersionInfo                      = -22;             
    static long sa_UserComment                      = -23;             
    static long sa_Contents                         = -24;                
    static long sa_NotApplied                       = -25;              
    static long sa_DictEntry                        = -26;               
    static long sa_HFLeft                           = -27;                  
    static long sa_HFRight                          = -28;                 
    static long sa_MainMenu                         = -29;                
    static long sa_NormalAnno                       = -30;              
    /**
     * sa_MainMenu sits at -29 but sa_NormalAnno takes -30, so the main-menu codes are not one
     * contiguous run; the rest of them follow at -31 to -34.
     */
    static long sa_MainMenuPath                     = -31;            
    static long sa_MainMenuChangePath               = -32;      
    static long sa_MainMenuHeader                   = -33;          
    static long sa_MainMenuInteractiveHeader        = -34;
    static long sa_Object                           = -35;                
    static long sa_Mistake                          = -36;               
    static long sa_EnclosureHeader                  = -37;       
    static long sa_Interface                        = -38;             
    static long sa_ActiveHyperlink                  = -39;       
    static long sa_CenteredTable                    = -40;         
    static long sa_AddedText                        = -41;             
    static long sa_DeletedText                      = -42;           
    static long sa_ChatHeaderSender                 = -43;        
    static long sa_ChatHeaderRecipient              = -44;     
    /**
     * The six HLE codes are consecutive from -45 to -50, so sa_HLEn equals -44 - n; sa_HLE4 is -44
     * - 4 = -48.
     */
    static long sa_HLE1                             = -45;              
    static long sa_HLE2                             = -46;              
    static long sa_HLE3                             = -47;
    static long sa_HLE4                             = -48;
    static long sa_HLE5                             = -49;
    static long sa_HLE6                             = -50;
    static long sa_ColorSelectionForBaseSearch      = -51;
    /**
     * The changes-info codes are split: sa_ChangesInfo is -52,
     * sa_ItalicColorSelectionForBaseSearch takes -53, and the header, footer, text and subheader
     * variants continue at -54 to -57.
     */
    static long sa_ChangesInfo                      = -52;               
    static long sa_ItalicColorSelectionForBaseSearch= -53;
    static long sa_HeaderForChangesInfo             = -54;
    static long sa_FooterForChangesInfo             = -55;
    static long sa_TextForChangesInfo               = -56;
    static long sa_SubHeaderForChangesInfo          = -57;
    static long sa_ControlsBlockHeader              = -58;
    static long sa_CloakHeader                      = -59;
    static long sa_LinkToPublication                = -60;
    static long sa_UnderlinedText                   = -61;
    static long sa_Dialogs                          = -62;        
    /**
     * The three edition codes run -63, -64, -65 in the order interval, edition, number.
     */
    static long sa_EditionInterval                  = -63;
    static long sa_Edition                          = -64;
    static long sa_EditionNumber                    = -65;
    static long sa_NodeGroupHeader                  = -66;
    static long sa_TOC                              = -67;                
    static long sa_Attention                        = -68;               
    static long sa_WriteToUs                        = -69;               
    /**
     * The five AAC codes fill -70 to -74 and end the list; a new code would take -75 to keep every
     * value distinct and the run unbroken.
     */
    static long sa_TxtNormalAACSeeAlso              = -70;           
    static long sa_HeaderAACLeftWindow              = -71;               
    static long sa_HeaderAACRightWindow             = -72;              
    static long sa_ContextAACRightWindows           = -73;            
    static long sa_FormulaInAAC                     = -74;                  
}
