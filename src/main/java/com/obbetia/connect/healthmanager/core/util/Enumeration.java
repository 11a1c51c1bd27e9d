/*
 * Groups nested enums that each pair a constant with a fixed number, held in a private field set
 * by the constructor and read back through a getter. Several enums declare constants out of
 * numeric order or with gaps, so a constant's ordinal() and its stored number often differ, and
 * the getter is the value to use. DeleteAccountResponse carries either a boolean or an int
 * depending on which constructor built the constant. AccessTokenErrors exposes its number through
 * getAccessTokenStatus instead of getValue. Turning a number back into a constant means searching
 * values() and comparing the getter's result.
 */
package com.obbetia.connect.healthmanager.core.util;

/**
 * Holds only the nested enums and has no fields or methods of its own.
 */
public class Enumeration
{

    /**
     * Numbers 0 to 3 match the ordinals here, so ordinal() and getValue() agree for every level.
     */
    public enum SmileReward
    {
        Level0(0),
        Level1(1),
        Level2(2),
        Level3(3);

        private int value;

        private SmileReward(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }

    }

    public enum GoalUnit
    {
        Steps(0), Calories(1);

        private int value;

        private GoalUnit(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }
    }

    public enum DistanceUnit
    {
        KM(0), Mile(1);

        private int value;

        private DistanceUnit(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }
    }

    /**
     * Numbering starts at 1, so getValue() is ordinal() + 1; for example, ActivityOverview has
     * ordinal 1 and value 2.
     */
    public enum ActivityDataTransferMode
    {
        ActivitySetting(1),
        ActivityOverview(2),
        ActivityBackground(3);

        private int value;

        private ActivityDataTransferMode(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }
    }

    /**
     * The numbers are neither contiguous nor in declaration order, so ordinal() cannot stand in
     * for them. For example, BC58 is the tenth constant (ordinal 9) but has value 14. No constant
     * uses 10 or 12.
     */
    public enum Device
    {
        BM58(1),
        BM70(2),
        BM65(3),
        BF100(4),
        BG64(5),
        GL40(6),
        GL32(7),
        GL50(8),
        GL44(9),
        BC58(14),
        AS50(15),
        BM47Connect(16),
        BF480(17),
        BF800(18),
        BM85(19),
        BM55(20),
        BM75(21),
        BF700(22),
        AS80(23),
        /**
         * The two GL50EVO constants differ only in the unit given in their trailing comments.
         * Which one is chosen (24 or 25) is what carries the unit.
         */
        GL50EVO_MGDL(24), // mg/dl
        GL50EVO_MMOL(25), // mmol/l
        GS485(26),
        BC80(27),
        BF710(28),
        AW85(29),
        AS81(30),
        BC57(31), 
        BM57(32), 
        PO60(33),
        BC85(34),
        /**
         * The order is the reverse of the GL50EVO pair: here mmol/l has the lower number (35) and
         * mg/dl the higher (36).
         */
        GL43_MMOL(35), // mmol/l
        GL43_MGDL(36), // mg/dl
        BM77(37),
        FT95(38),
        /**
         * The same name does not mean the same number across enums. BF720 and SBF73 keep 11 and 13
         * in CVSDeviceId too, but AS81 is 30 here and 1 in CVSDeviceId.
         */
        BF720(11),
        SBF73(13);

        private int value;

        private Device(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }
    }

    /**
     * UnreadEmail (4) is declared before UnreadMessages (3), and AlarmSetting (0) comes last.
     * AlarmSetting therefore has ordinal 6 but value 0.
     */
    public enum AW85NotificationTypes
    {
        IncommingCall(1),
        MissCall(2),
        UnreadEmail(4),
        UnreadMessages(3),
        LinkLoss(5),
        PagingWatch(6),
        AlarmSetting(0);


        private int value;

        private AW85NotificationTypes(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }
    }

    public enum AW85NotificationStatus
    {
        Off(0),
        Slow(1),
        Fast(2);

        private int value;

        private AW85NotificationStatus(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }
    }

    /**
     * Constants are declared from the highest number down. DEEPSLEEP has ordinal 0 and value 2,
     * while AWAKE has ordinal 2 and value 0.
     */
    public enum SleepType
    {
        DEEPSLEEP(2),
        LIGHTSLEEP(1),
        AWAKE(0);

        private int value;

        private SleepType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }
    }

    /**
     * Numbering starts at 1, so each value is ordinal() + 1; TemperatureClass is ordinal 6, value
     * 7.
     */
    public enum DeviceClasses
    {
        BloodPressureClass(1),
        BloodGlucoseClass(2),
        DiagnosticScaleClass(3),
        ActivitySensorClass(4),
        SleepClass(5),
        PulseOximeterClass(6),
        TemperatureClass(7);

        private int value;

        private DeviceClasses(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }
    }
    
    /**
     * Values 1 to 8 follow declaration order, one above each ordinal.
     */
    public enum HealthCoachDeviceId
    {
        SBM45(1),
        SBF48(2),
        SBM44(3),
        SBF70(4),
        SAS75(5),
        SBM67(6),
        SBM37(7),
        SBC53(8);

        private int value;
        
        private HealthCoachDeviceId(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }
    }

    /**
     * Values 1 to 13 follow declaration order, one above each ordinal.
     */
    public enum CVSDeviceId
    {
        AS81(1),
        BM67(2),
        BC57(3),
        PO60(4),
        BF70(5),
        BM76(6),
        SBM67(7),
        SBF70(8),
        GS435(9),
        FT95(10),
        BF720(11),
        BM81(12),
        SBF73(13);
        
        private int value;

        private CVSDeviceId(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }
    }
    
    public enum Cloud
    {
        GERMAN(0),
        US(1);

        private int value;

        private Cloud(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }
    }
    
    public enum RequestType
    {

        Login(0),
        TokenAceess(1),
        RefreshToken(2),
        DeActivateToken(3);

        private int value;

        private RequestType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }
    }

    public enum DataRequestedFrom
    {
        OVERVIEW(0),
        BOTH(1);

        private int value;

        private DataRequestedFrom(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }
    }
    
    public enum TemperatureUnit
    {
        Fahrenheit(0),
        Celsius(1);

        private int value;

        private TemperatureUnit(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }
    }
    
    /**
     * The first two constants go through the boolean constructor and the rest through the int one.
     * Each constant sets only one field, so the other keeps its default. getValue() is false for
     * SYNCHRONIZATION_SUCCESSFUL through UNKNOWN_ERROR, and getUserStatusValue() is 0 for
     * ErrorSendMail and IsSendMail.
     */
    public enum DeleteAccountResponse
    {
        ErrorSendMail(false),
        IsSendMail(true),
        
        SYNCHRONIZATION_SUCCESSFUL(101),    
        SYNCHRONIZATION_UNSUCCESSFUL(102),    
        DELETED_USER(103),    
        INVALID_USER(104),    
        USER_LOKED(105),    
        UNKNOWN_ERROR(106);   
        
        /**
         * Set only by the int constructor; it holds 101 to 106 for the status constants.
         */
        private int userStatusValue;
        
        private boolean value;
        
        private DeleteAccountResponse(boolean value)
        {
            this.value = value;
        }
        public boolean getValue()
        {
            return this.value;
        }
        
        private DeleteAccountResponse(int userStatusValue)
        {
            this.userStatusValue = userStatusValue;
        }

        public int getUserStatusValue()
        {
            return this.userStatusValue;
        }
    }
    
    /**
     * The number is read through getAccessTokenStatus, not getValue. Its UNKNOWN_ERROR (2) is a
     * separate constant from DeleteAccountResponse.UNKNOWN_ERROR (106).
     */
    public enum AccessTokenErrors
    {
        TOKEN_NULL(0),    
        USER_STATUS_NULL(1),
        UNKNOWN_ERROR(2);   
        
        private int tokenStatus;
        
        private AccessTokenErrors(int tokenStatus)
        {
            this.tokenStatus = tokenStatus;
        }
        public int getAccessTokenStatus()
        {
            return this.tokenStatus;
        }
    }
    
}
