package com.zalnetia;

/**
* Simple PvP Coin Drop Economy System
*
* Players lose a share of their coins based on their kill and death counts:
* - More kills = larger share lost
* - More deaths = smaller share lost
*/
public class CoinDropCalculator {

    // Base share of coins lost
    private static final double P_BASE = 0.20; // 20% of the balance

    // Minimum and maximum loss shares
    private static final double P_MAX_LOSS = 0.50; // Losses never exceed 50%
    /**
     * The clamp applies min before max, and since P_MIN_LOSS is below P_MAX_LOSS the order doesn't
     * change the result. With 0 deaths, 10 kills reach the 0.50 cap. With 0 kills, 4 deaths give
     * 0.00, which is raised to 0.05.
     */
    private static final double P_MIN_LOSS = 0.05; // Losses never fall below 5%

    // Adjustment factors
    private static final double P_KILL_BONUS = 0.03;      // +3% per kill (increases loss)
    private static final double P_DEATH_MITIGATION = 0.05; // -5% per death (reduces loss)

    /**
    * Calculates the amount of Battle Coins a player loses upon death based on their kills and deaths.
    *
    * @param currentCoins The player's current BC balance.
    * @param killCount The player's recorded kills (N_kills).
    * @param deathCount The player's recorded deaths (N_deaths).
    * @return The integer amount of coins to deduct (L_coins).
    */
    public static int calculateSimpleCoinLoss(int currentCoins, int killCount, int deathCount) {
        // 1. Calculate the adjusted loss share (p_loss)

        // p_adjusted = P_Base + (N_kills * P_Kill) - (N_deaths * P_Death)
        double pUnclamped = P_BASE
        + (double) killCount * P_KILL_BONUS
        - (double) deathCount * P_DEATH_MITIGATION;

        // p_loss = Min(P_Max, Max(P_Min, p_adjusted))
        double pFinal = Math.max(P_MIN_LOSS, Math.min(P_MAX_LOSS, pUnclamped));

        // 2. Calculate the Coin Loss (L_coins)

        // L_coins = floor(B_current * p_loss)
        double rawCoinsLost = (double) currentCoins * pFinal;
        // Example: 1000 coins, 2 kills and 1 death give 0.20 + 0.06 - 0.05 = 0.21, so 210 coins. A
        // negative balance floors away from zero.
        int coinsLost = (int) Math.floor(rawCoinsLost);

        return coinsLost;
    }
}
