package com.zalnetia;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CoinDropCalculatorTest {
    @Test
    void lossShareIsClampedBetweenFiveAndFiftyPercentAndRoundedDown() {
        assertEquals(20, CoinDropCalculator.calculateSimpleCoinLoss(100, 0, 0));
        assertEquals(23, CoinDropCalculator.calculateSimpleCoinLoss(100, 1, 0));
        assertEquals(50, CoinDropCalculator.calculateSimpleCoinLoss(100, 20, 0));
        assertEquals(5, CoinDropCalculator.calculateSimpleCoinLoss(100, 0, 10));
        assertEquals(6, CoinDropCalculator.calculateSimpleCoinLoss(33, 0, 0));
    }
}
