package com.brilavan.fantasymapmaker_dungeons;

import java.util.Random;

//simple 2D noise implementation in pure java that will allow for wrapping

public class SKNoise 
{
    
    private static Random skNoiseRand;
    private static float theNoise[][];
    
    //seeds the shared Random and fills the 128x128 noise grid with it
    public static void sk_noise_set(long seedValue)
    {                        
      // Reseeding makes the same seed always rebuild the same grid.
      if(skNoiseRand == null)
        skNoiseRand = new Random(seedValue);
      else
        skNoiseRand.setSeed(seedValue);
            
      float[][] theNoise = new float[128][128];      
      for(int x = 0; x < theNoise.length; x++)
      {
        for(int y = 0; y < theNoise[0].length; y++)
        {           
          theNoise[x][y] = skNoiseRand.nextFloat();  
        }
      }    
      SKNoise.theNoise = theNoise;
            
    }

    //blends the noise at nx with the noise one wrap distance further along x
    public static float wrapNoise(float nx, float ny, int octaves, int wrapDist) {

      // At nx = 0 and nx = wrapDist both ends give turbulence(wrapDist), so the output joins
      // seamlessly; wrapDist must not be 0.
      float a = nx / wrapDist;
      return a * turbulence(nx, ny, octaves) + (1.0f - a) * turbulence(nx + wrapDist, ny, octaves);
    }

    public static float sk_noise(float x, float y, int octaves, int wrap)
    {
      return wrapNoise(x, y, octaves, wrap);
    }  

    public static float sk_noise(float x, float y, int octaves)
    {
      return turbulence(x, y, octaves);
    }
    
    public static void smoothNoise() {
      //set the smoothed noise coords x,y
      for (int x = 0; x < theNoise.length; x++) {
        for (int y = 0; y < theNoise[0].length; y++) {           
          theNoise[x][y] = smoothNoise(x, y);  
        }
       
      }    
    }    
    /*
      Sums the smoothed noise over halving sample sizes and maps the
      result into the 0..1 range.
    */ 

    public static float turbulence(float x, float y, float size) { 
      float value = 0.0f;

      // Size below 1 skips the loop and maps 0.
      float i = size;
      
      while (true) {
        if (i < 1)
          break;
        
        value += smoothNoise(x / i, y / i) * i;
        i /= 2;
      }

      // With size 64 the weights sum to 127 and each sample is below 1, so value stays below 254,
      // inside the 0..255 range.
      if (size >= 1) value = value * 128.0f / size;

      return Globals.map(value, 0, 255, 0, 1);
    }    
    
    /*
      Each time you read from the noise, you actually want to read from 
      several places in the noise image and average the results together. 
      The reason is that neighboring pixels in Perlin Noise tend to have 
      similar values - you usually don’t want a value “next to” your current 
      value, you want one a bit further away.
    */
    public static float smoothNoise(float x, float y) {

      int valx = (int)x;
      float fractx = x - valx;

      int valy = (int)y;
      float fracty = y - valy;

      // Adding the length before the modulo keeps indices non-negative for inputs down to -128, so
      // sampling repeats every 128 units.
      int x1 = (valx + theNoise[0].length) % theNoise[0].length;
      int y1 = (valy + theNoise[0].length) % theNoise[0].length;

      // The second corner is the previous cell, with 0 wrapping to 127.
      int x2 = (x1 + theNoise[0].length - 1) % theNoise[0].length;
      int y2 = (y1 + theNoise[0].length - 1) % theNoise[0].length;

      float value = 0.0f;
      value += fractx * fracty * theNoise[y1][x1];
      value += (1.f - fractx) * fracty * theNoise[y1][x2];
      value += fractx * (1.f - fracty)* theNoise[y2][x1];
      value += (1.f - fractx) * (1.f-fracty)* theNoise[y2][x2];

      return value;
    }
  
}
